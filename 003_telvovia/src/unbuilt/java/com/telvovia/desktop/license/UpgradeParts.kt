/*
 * Builds the shared frame of the upgrade pages and the feature lists that the offer pane draws
 * from. GROUPS sorts trial features into three titled folders, and leaves milestones out while
 * their flag is off. topFour always puts PLAN first, then the enabled features, then the fallback
 * order, with duplicates removed and only four kept. UpgradeScaffold measures the window and picks
 * a wide side-by-side layout or a single stacked one. It gives the page content, the offer pane
 * and the pinned footer one UpgradeSpace, which also opens legal pages in an in-app window.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.offer_group_every_device
import com.telvovia.desktop.generated.resources.offer_group_goals
import com.telvovia.desktop.generated.resources.offer_group_history
import com.telvovia.desktop.support.DevShot
import com.telvovia.desktop.support.FeatureFlags
import com.telvovia.desktop.support.InAppLegalWindow

import kotlinx.coroutines.delay

import org.jetbrains.compose.resources.StringResource

/** The three feature folders of the offer pane, in display order. */
val GROUPS: List<Pair<StringResource, List<TrialFeature>>> = listOf(
    Res.string.offer_group_every_device to listOf(
        TrialFeature.SYNC, TrialFeature.WIDGETS, TrialFeature.WATCH, TrialFeature.LOCK,
    ),
    Res.string.offer_group_goals to listOf(
        TrialFeature.PLAN, TrialFeature.RECURRING_PLANS, TrialFeature.GOALS,
        TrialFeature.MILESTONES, TrialFeature.CATEGORIES,
    ).filter { it != TrialFeature.MILESTONES || FeatureFlags.milestonesEnabled },
    Res.string.offer_group_history to listOf(TrialFeature.HISTORY, TrialFeature.RECURRING),
)

/** Fallback order of the features offered by [topFour]. */
private val topFeatures = listOf(
    TrialFeature.PLAN, TrialFeature.SYNC, TrialFeature.GOALS, TrialFeature.WIDGETS,
    TrialFeature.LOCK, TrialFeature.CATEGORIES, TrialFeature.HISTORY,
)

/**
 * One pane's width; two of them plus 96dp of gaps set the width at which the scaffold switches to
 * side by side.
 */
private val paneWidth = 420.dp

/**
 * Defaults to false outside a scaffold; the scaffold sets it to true only when the layout is not
 * wide.
 */
private val LocalInPane: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** Plan first, then the enabled options, then the rest of the fallback order. */
fun topFour(enabled: List<TrialFeature>): List<TrialFeature> =
    (listOf(TrialFeature.PLAN) + enabled + topFeatures)
        .distinct()
        .take(4)

/**
 * Called with allowPane = false, it always stacks the pane under the content, however wide the
 * window is.
 */
@Composable
fun UpgradeScaffold(
    scroll: ScrollState,
    pinned: @Composable UpgradeSpace.() -> Unit,
    allowPane: Boolean = true,
    content: @Composable ColumnScope.(UpgradeSpace) -> Unit,
) {
    // Holds the URL of the legal page now shown; null means no window is open.
    val legalUrl = remember { mutableStateOf<String?>(null) }
    // A URL set through UpgradeSpace opens the window on the next recomposition, and closing it
    // sets the value back to null so the window leaves composition.
    legalUrl.value?.let { url ->
        InAppLegalWindow(url, onClose = { legalUrl.value = null })
    }
    // Scroll rehearsal: KTD_SCROLL_SEQ=<px> scrolls the screen one step per capture.
    // The step is switched off, so the loop is never entered.
    val step = System.getenv("KTD_SCROLL_SEQ")?.toIntOrNull()?.takeIf { false }
    if (step != null) LaunchedEffect(Unit) { delay(2500); var i = 0; while (true) {
        DevShot.snap("seq-$i")
        if (scroll.value >= scroll.maxValue) break
        scroll.scrollTo(minOf(scroll.value + step, scroll.maxValue))
        i++; delay(900)
    }; DevShot.finish() }
    BoxWithConstraints(Modifier.fillMaxSize().background(Theme.background)) {
        // The threshold is 420 × 2 + 96 = 936dp, so a 900dp window stacks and a 1000dp window goes
        // wide.
        val wide = allowPane && maxWidth >= paneWidth * 2 + 96.dp
        // A new space is built each time the constraints recompose, so its wide flag always
        // matches the current width, and its callback writes to the same legalUrl state.
        val space = UpgradeSpace(wide) { legalUrl.value = it }
        // Everything inside reads true here when the pane is stacked in line with the content
        // rather than set beside it.
        CompositionLocalProvider(LocalInPane provides !wide) {
            // A wide layout starts at the left edge, while a narrow one is centred.
            CentreBand(if (wide) Alignment.Start else Alignment.CenterHorizontally) {
                // Caps the content at 980dp, which is a little over the 936dp wide threshold, so
                // very wide windows do not stretch the two columns.
                Column(Modifier.widthIn(max = 980.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Left, right and footer all receive the same space instance, so a legal link
                    // opened from any of them shows the same window.
                    SideBySide(scroll, wide,
                        left = { Column { content(space) } },
                        right = { Column { UpgradePane(space) } },
                        footer = { space.pinned() },
                    )
                }
            }
        }
    }
}

/** Page heading of the upgrade pages; announced as heading. */
@Composable
fun UpgradeTitle(text: String) = Text(
    text,
    Modifier.fillMaxWidth().semantics { heading() },
    color = Theme.ink,
    fontSize = 28.sp,
    fontWeight = FontWeight.Bold,
    fontFamily = FontFamily.Serif,
    textAlign = TextAlign.Center,
    lineHeight = 34.sp,
)

/**
 * A centred line in the softer ink that sits under UpgradeTitle, without the heading semantics the
 * title has.
 */
@Composable
fun UpgradeSub(text: String) =
    Text(text, Modifier.fillMaxWidth(), color = Theme.inkSoft, fontSize = 16.sp, textAlign = TextAlign.Center)
