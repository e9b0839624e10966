/*
 * Builds the Settings Help UI as two composables the caller places separately: SettingsTopRows for
 * rate, share, feedback and website, and HelpSettingsSection for a headed card with Sync, a
 * caller-supplied lock row, What's New, Language, the welcome guide, report a bug, request a
 * feature and the repeating diffs. Both are built mostly from
 * HelpRow, which wraps each tap in trackedClickable and, when a stats row id is given, records a
 * settings_row_tapped event before running the caller's action. Sync and What's New use their own
 * row layouts: Sync is styled as a highlighted entry, and What's New pairs an open action with a
 * switch. State stays with the caller, except for the local share-copied note.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.rate_row_microsoft_store
import com.telvovia.desktop.generated.resources.rate_row_website
import com.telvovia.desktop.generated.resources.settings_help_send_feedback
import com.telvovia.desktop.generated.resources.settings_help_share
import com.telvovia.desktop.generated.resources.settings_help_share_copied
import com.telvovia.desktop.generated.resources.settings_help_sync
import com.telvovia.desktop.generated.resources.settings_help_title
import com.telvovia.desktop.generated.resources.settings_help_visit_website
import com.telvovia.desktop.generated.resources.settings_welcome_guide
import com.telvovia.desktop.generated.resources.settings_whats_new_title
import com.telvovia.desktop.generated.resources.share_message
import com.telvovia.desktop.generated.resources.tapped_recurring_title
import com.telvovia.desktop.generated.resources.tray_report_a_bug
import com.telvovia.desktop.generated.resources.tray_request_a_feature
import com.telvovia.desktop.generated.resources.whats_new_opens_after_every_update
import com.telvovia.desktop.generated.resources.whats_new_opens_from_settings_only
import com.telvovia.desktop.support.LanguagePreference
import com.telvovia.desktop.support.MirroredSwitch
import com.telvovia.desktop.support.ReviewActions
import com.telvovia.desktop.support.SlipColumn
import com.telvovia.desktop.support.SlipHeading
import com.telvovia.desktop.support.Stats
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.desktop.support.WebsiteLink
import java.awt.Desktop
import java.net.URI
import org.jetbrains.compose.resources.stringResource

/** Top Help rows: rate, share (copies the share text), send feedback and visit website. */
@Composable
fun SettingsTopRows(
    onRate: () -> Unit,
    onSendFeedback: () -> Unit,
) {
    SlipColumn {
        // Resolved here during composition because stringResource is composable and cannot be
        // called inside the share row's click lambda.
        val shareMessage = stringResource(Res.string.share_message)
        // Once set, this stays true while SettingsTopRows remains composed, so later share taps
        // leave the note showing. It resets to false only when the composable leaves composition.
        var shareCopied by remember { mutableStateOf(false) }
        // The rate label follows ReviewActions.opensMicrosoftStore, so it names the store when
        // that flag is true and the website otherwise. The emoji is drawn in place of the star
        // icon.
        HelpRow(
            icon = Icons.Filled.Star,
            label = stringResource(
                if (ReviewActions.opensMicrosoftStore) Res.string.rate_row_microsoft_store
                else Res.string.rate_row_website,
            ),
            button = "open_rate",
            statsRow = "rate",
            emoji = "⭐️",
            onClick = onRate,
        )
        HelpRow(
            icon = Icons.Filled.Share,
            label = stringResource(Res.string.settings_help_share),
            button = "share_app",
            statsRow = "share",
            onClick = {
                WebsiteLink.copyShareText(shareMessage)
                shareCopied = true
            },
        )
        // The note sits between the share and feedback rows. Its 40 dp start padding roughly lines
        // it up with row labels: 4 dp row padding, a 24 sp icon and 14 dp spacing.
        if (shareCopied) {
            Text(
                text = stringResource(Res.string.settings_help_share_copied),
                modifier = Modifier.padding(start = 40.dp),
                color = Theme.inkSoft,
                style = Theme.smallPrint,
            )
        }
        HelpRow(
            icon = Icons.Filled.ChatBubbleOutline,
            label = stringResource(Res.string.settings_help_send_feedback),
            button = "open_feedback",
            statsRow = "send_feedback",
            onClick = onSendFeedback,
        )
        // URI(...) is built inside the same runCatching as browse, so a malformed string from
        // WebsiteLink.visit is swallowed too.
        HelpRow(
            icon = Icons.Filled.Language,
            label = stringResource(Res.string.settings_help_visit_website),
            button = "visit_website",
            statsRow = "visit_website",
            onClick = {
                // Failures (for example no browser available) are ignored.
                runCatching { Desktop.getDesktop().browse(URI(WebsiteLink.visit("settings"))) }
            },
        )
    }
}

/**
 * Help card: Sync, the caller's lock row, What's New, Language, the welcome guide, report a bug,
 * request a feature and the repeating diffs.
 */
@Composable
fun HelpSettingsSection(
    onOpenSync: () -> Unit = {},
    onOpenWelcomeGuide: () -> Unit = {},
    /** Opens What's New on demand. */
    onOpenWhatsNew: () -> Unit = {},
    /** Whether What's New opens after every update. */
    whatsNewOpensAfterUpdates: Boolean = true,
    onWhatsNewOpensChange: (Boolean) -> Unit = {},
    currentLanguage: LanguagePreference = LanguagePreference.SYSTEM,
    onLanguageChange: (LanguagePreference) -> Unit = {},
    /** Row supplied by the caller, shown right after Sync. */
    lockRow: @Composable () -> Unit = {},
    onReportProblem: () -> Unit = {},
    onRequestFeature: () -> Unit = {},
    onOpenRecurring: () -> Unit = {},
) {
    // The heading sits outside SlipColumn, so only the rows are grouped beneath it.
    Column {
        SlipHeading(stringResource(Res.string.settings_help_title))
        SlipColumn {
            SyncHelpRow(onOpen = onOpenSync)
            // lockRow is called as-is with no wrapper, so the caller supplies its own padding and
            // click handling. The default lambda emits nothing.
            lockRow()
            // This row only reflects and reports the setting. The caller must feed the new value
            // back through whatsNewOpensAfterUpdates, or the switch will not move.
            WhatsNewHelpRow(
                on = whatsNewOpensAfterUpdates,
                onOpen = onOpenWhatsNew,
                onOnChange = onWhatsNewOpensChange,
            )
            LanguageHelpRow(currentLanguage, onLanguageChange)
            HelpRow(
                icon = Icons.AutoMirrored.Filled.MenuBook,
                label = stringResource(Res.string.settings_welcome_guide),
                button = "open_welcome_guide",
                statsRow = "welcome_guide",
                onClick = onOpenWelcomeGuide,
            )
            HelpRow(Icons.Filled.BugReport, stringResource(Res.string.tray_report_a_bug), "report_problem",
                statsRow = "other", onClick = onReportProblem)
            HelpRow(Icons.Filled.Lightbulb, stringResource(Res.string.tray_request_a_feature), "request_feature",
                statsRow = "other", onClick = onRequestFeature)
            HelpRow(Icons.Filled.Repeat, stringResource(Res.string.tapped_recurring_title), "open_recurring",
                statsRow = "other", onClick = onOpenRecurring)
        }
    }
}

// ---------- Sync row (Help card, top)

@Composable
private fun SyncHelpRow(onOpen: () -> Unit) {
    // Modifier order matters here. The top padding comes before clip, so it is outer spacing that
    // cannot be tapped. Clip comes before background and trackedClickable, so the tint and press
    // feedback follow the rounded corners. The inner padding comes after the click modifier, so it
    // is still part of the tap area.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(top = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Theme.sage.copy(alpha = 0.55f))
            .trackedClickable("settings", "open_sync", role = Role.Button, onClick = {
                Stats.record("settings_row_tapped", mapOf("row" to "sync"))
                onOpen()
            })
            .defaultMinSize(minHeight = 64.dp)
            .padding(horizontal = 4.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Converting sp to dp makes the icon scale with the user's font scale, the same as the
        // text. At scale 1.0 it is 24 dp, and at 1.5 it is about 36 dp.
        val iconSize = with(LocalDensity.current) { 24.sp.toDp() }
        Icon(Icons.Filled.Sync, null, Modifier.size(iconSize), Theme.accent)
        Text(
            stringResource(Res.string.settings_help_sync),
            Modifier.weight(1f),
            Theme.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // The arrow has no size modifier, so it uses the Icon default rather than the font-scaled
        // size.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Theme.inkSoft)
    }
}

// ---------- What's New row

@Composable
private fun WhatsNewHelpRow(
    on: Boolean,
    onOpen: () -> Unit,
    onOnChange: (Boolean) -> Unit,
) {
    // The row's own click opens What's New. The switch Box below has its own handler, which takes
    // taps on the switch area, so those taps toggle the setting instead of opening.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(top = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .trackedClickable(
                "settings", "open_whats_new",
                label = stringResource(Res.string.settings_whats_new_title),
                onClick = {
                    Stats.record("settings_row_tapped", mapOf("row" to "whats_new"))
                    onOpen()
                },
            )
            .defaultMinSize(minHeight = 44.dp)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val iconSize = with(LocalDensity.current) { 24.sp.toDp() }
        Icon(Icons.Filled.AutoAwesome, null, Modifier.size(iconSize), Theme.accent)
        Column(Modifier.weight(1f)) {
            Text(stringResource(Res.string.settings_whats_new_title), color = Theme.accent, fontSize = 15.sp)
            // The subtitle shows the current state: after every update when on is true, and from
            // Settings only when it is false.
            Text(
                stringResource(
                    if (on) Res.string.whats_new_opens_after_every_update
                    else Res.string.whats_new_opens_from_settings_only,
                ),
                color = Theme.inkSoft, style = Theme.smallPrint,
            )
        }
        // The tracked value is the state the tap switches to.
        Box(
            Modifier.defaultMinSize(minWidth = 56.dp, minHeight = 44.dp)
                .clip(RoundedCornerShape(10.dp))
                .trackedClickable("settings", "toggle_whats_new_popup", value = if (on) "off" else "on",
                    role = Role.Switch,
                    onClick = {
                        onOnChange(!on)
                        Stats.record("whats_new", mapOf("step" to if (on) "setting_off" else "setting_on"))
                    }),
            contentAlignment = Alignment.Center,
        ) {
            // The Box carries the click and the Switch role, so the whole 56 by 44 dp target
            // toggles the setting. `on` is captured from this composition, so the stats step
            // reports the new state: if on is true, onOnChange(false) is called and setting_off is
            // recorded.
            MirroredSwitch(checked = on, colors = Theme.switchColors)
        }
    }
}

// ---------- Plain clickable help row

@Composable
fun HelpRow(
    icon: ImageVector,
    label: String,
    button: String,
    value: String? = null,
    /** Stats row id ("rate", "share", ...); recorded on tap when not null. */
    statsRow: String? = null,
    /** Optional emoji rendered in place of the icon. */
    emoji: String? = null,
    onClick: () -> Unit,
) {
    // This is the shared row used by both composables. button identifies the row to
    // trackedClickable, and label is passed along with the tap.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(top = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .trackedClickable("settings", button, label = label, onClick = {
                if (statsRow != null) {
                    // This is recorded before onClick runs, so the event is logged even if the
                    // action throws. When statsRow is null, only trackedClickable sees the tap.
                    Stats.record("settings_row_tapped", mapOf("row" to statsRow))
                }
                onClick()
            })
            .defaultMinSize(minHeight = 44.dp)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val iconSize = with(LocalDensity.current) { 24.sp.toDp() }
        if (emoji != null) {
            // The emoji gets the same font-scaled box as an icon, so labels stay aligned across
            // rows. icon is still required but is ignored in this branch.
            Text(emoji, Modifier.size(iconSize), fontSize = 20.sp, textAlign = TextAlign.Center)
        } else {
            Icon(icon, null, Modifier.size(iconSize), Theme.accent)
        }
        Text(label, Modifier.weight(1f), color = Theme.accent, fontSize = 15.sp)
        // The optional trailing value is not weighted, so the label's weight(1f) pushes it to the
        // end of the row.
        if (value != null) Text(value, color = Theme.inkSoft, fontSize = 14.sp)
    }
}
