/*
 * Renders the "What's new" content in two forms built from the same pieces: a full-page list of
 * every release, and a dialog for one release with a "don't show again" action. Both stack a
 * header (close control plus centred title) over release cards. ReleaseCard prints a version
 * caption above a rounded surface holding one WhatsNewRow per item. Each row turns the item's icon
 * name into a vector through iconFor. The screen and the dialog keep no state beyond their scroll
 * position and report user actions only through onClose or onDontShowAgain.
 */
package com.telvovia.desktop.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.feedback.CloseWordButton
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.whats_new_dont_show_again
import com.telvovia.desktop.generated.resources.whats_new_empty
import com.telvovia.desktop.generated.resources.whats_new_title
import com.telvovia.desktop.generated.resources.whats_new_version
import com.telvovia.desktop.support.WhatsNew
import com.telvovia.desktop.support.WhatsNewItem
import com.telvovia.desktop.support.WhatsNewPreferenceStore
import com.telvovia.desktop.support.WhatsNewRelease
import com.telvovia.desktop.support.trackedClickable
import org.jetbrains.compose.resources.stringResource

/** The icon a whats-new item asked for; an unknown name gets a neutral placeholder. */
private fun iconFor(name: String?): ImageVector = when (name) {
    "sync" -> Icons.Filled.Sync
    "table" -> Icons.Filled.TableChart
    "watch" -> Icons.Filled.Watch
    "trend" -> Icons.Filled.TrendingUp
    "widget" -> Icons.Filled.Widgets
    "voice" -> Icons.Filled.Mic
    "star" -> Icons.Filled.Star
    "bolt" -> Icons.Filled.Bolt
    "menu" -> Icons.Filled.Menu
    "keyboard" -> Icons.Filled.Keyboard
    "repeat" -> Icons.Filled.Repeat
    "clock" -> Icons.Filled.Schedule
    "globe" -> Icons.Filled.Language
    "share" -> Icons.Filled.Share
    "bug" -> Icons.Filled.BugReport
    "flag" -> Icons.Filled.Flag
    "lock" -> Icons.Filled.Lock
    else -> Icons.Filled.MoreHoriz
}

/**
 * Lays out one entry as an icon beside a title and an optional body. The text column takes weight
 * 1f, so it fills the width left after the icon and the 14.dp gap and wraps long text instead of
 * pushing the icon aside.
 */
@Composable
private fun WhatsNewRow(item: WhatsNewItem) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Icon sized in sp so it scales with the text.
        val iconSize = with(LocalDensity.current) { 22.sp.toDp() }
        // A null contentDescription marks the icon as decorative, so accessibility services read
        // only the text. The row aligns children to the top, so the 2.dp top padding nudges the
        // icon down beside the title's first line.
        Icon(
            iconFor(item.icon),
            contentDescription = null,
            modifier = Modifier.padding(top = 2.dp).size(iconSize),
            tint = Theme.accent,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(item.title, color = Theme.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // An empty body adds nothing, so a title-only entry gets no blank 2.dp-padded line
            // under it.
            if (item.body.isNotEmpty()) {
                Text(
                    item.body,
                    color = Theme.inkSoft,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}

/**
 * Shared by the screen and the dialog. The close button sits in its own full-width Box above the
 * title, so the title is centred across the whole width rather than in the space left beside the
 * button.
 */
@Composable
private fun WhatsNewHeader(onClose: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // End-aligned close button, then the heading centred underneath.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            // "whats_new" is the same tag the dialog's "don't show again" action passes to
            // trackedClickable.
            CloseWordButton("whats_new", onClose)
        }
        // textAlign Center only takes effect because fillMaxWidth stretches the Text. Otherwise it
        // would shrink to its content and sit at the start edge of the parent Column.
        Text(
            stringResource(Res.string.whats_new_title),
            color = Theme.ink,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Emits two siblings with no wrapping layout, so the caption and the card become direct children
 * of the caller's Column and also get its 4.dp spacing between them.
 */
@Composable
private fun ReleaseCard(version: String, items: List<WhatsNewItem>) {
    // The version string fills the placeholder in the whats_new_version resource, so the
    // surrounding wording comes from the resource.
    Text(
        stringResource(Res.string.whats_new_version, version),
        color = Theme.inkSoft,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
    )
    // clip comes before background, so the surface colour is drawn only inside the 16.dp rounded
    // corners. padding comes last, so it insets the rows within the coloured area instead of
    // around it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Theme.surface)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        // An empty items list still draws the card, as a bare rounded strip 12.dp tall from its
        // vertical padding.
        items.forEach { WhatsNewRow(it) }
    }
}

/** "What's new" as a full-page screen: every release, or an empty line when
 *  there are none. */
@Composable
fun WhatsNewScreen(
    releases: List<WhatsNewRelease>,
    onClose: () -> Unit,
) {
    // verticalScroll comes before padding, so the 24.dp inset belongs to the scrolled content and
    // moves with it rather than staying fixed at the viewport edges.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        WhatsNewHeader(onClose)
        // The empty message appears only when the forEach below draws nothing, so the message and
        // release cards never show together.
        if (releases.isEmpty()) {
            Text(
                stringResource(Res.string.whats_new_empty),
                color = Theme.inkSoft,
                fontSize = 15.sp,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        // Releases are drawn in the order given, with no sorting here, so the caller decides which
        // version comes first.
        releases.forEach { release -> ReleaseCard(release.version, release.items) }
    }
}

/** "What's new" opened from Settings: every release shipped in [language] (null for English). */
@Composable
fun WhatsNewScreen(language: String?, onDone: () -> Unit) =
    WhatsNewScreen(remember(language) { WhatsNew.releases(language) }, onDone)

/**
 * "What's new" shown once after an update: [release]'s entries. Both actions end in [onDone];
 * "don't show again" first turns these popups off.
 */
@Composable
fun WhatsNewScreen(release: WhatsNewRelease, onDone: () -> Unit) =
    WhatsNewDialog(release, onDone) {
        WhatsNewPreferenceStore().disabled = true
        onDone()
    }

/** "What's new" dialog: one release's entries plus a "don't show again" action. */
@Composable
fun WhatsNewDialog(
    release: WhatsNewRelease,
    onClose: () -> Unit,
    onDontShowAgain: () -> Unit,
) {
    // Uses the same scrolling column as WhatsNewScreen so both forms match in padding and spacing.
    // It shows only the single release passed in and has no empty-state line.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        WhatsNewHeader(onClose)
        ReleaseCard(release.version, release.items)

        // The top 16.dp padding sits outside the tinted, clickable area, while the 16/12.dp
        // padding after trackedClickable sits inside it, so the whole sage box responds.
        // defaultMinSize keeps it at least 52.dp tall. Because clip precedes the click modifier,
        // its press indication stays inside the 14.dp rounded shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
                .defaultMinSize(minHeight = 52.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Theme.sage)
                .trackedClickable("whats_new", "dont_show_again", role = Role.Button, onClick = onDontShowAgain)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The Box centres the label as a block, and textAlign Center keeps each line centred
            // if the label wraps.
            Text(
                stringResource(Res.string.whats_new_dont_show_again),
                color = Theme.accent,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
