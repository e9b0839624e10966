/*
 * Picks the upgrade screen's layout from window size and font scale. On a wide window the pinned
 * block sits in a fixed-width side pane. Otherwise it sits below the scrolling page, or inside
 * that page when text is very large. Every layout shares one UpgradeSpace value and one
 * ScrollState, so the page composable is built once and either branch places it.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.contentMaxWidth

// This file shows part of the upgrade screen's scaffold. It lays out the
// pinned sheet and the page side by side on a wide pane, or stacked in a column otherwise.

/** Lays out the scrolling page together with the pinned block, either beside it in a pane or below it. */
@Composable
private fun UpgradeScaffold(
    allowPane: Boolean,
    scroll: ScrollState,
    pinned: @Composable (UpgradeSpace) -> Unit,
    content: @Composable ColumnScope.(UpgradeSpace) -> Unit,
) {
    // Written only through the callback passed into UpgradeSpace. Because it is remembered, the
    // value survives recomposition.
    var legalUrl by remember { mutableStateOf<String?>(null) }

    BoxWithConstraints(Modifier.fillMaxWidth().fillMaxHeight()) {
        // Larger text gets a taller share of the height for the bottom sheet.
        val sheetMax = maxHeight * (if (LocalDensity.current.fontScale >= 1.35f) 0.7f else 0.62f)
        // At very large text the pinned block scrolls with the page instead.
        val inline = LocalDensity.current.fontScale >= 1.5f
        // The side pane needs a wide, landscape-ish window and normal text size.
        val pane = allowPane && !inline && maxWidth >= 860.dp && maxWidth >= maxHeight * 1.15f
        // In the pane the block gets the full height, otherwise sheetMax. Width is the pane width,
        // or the window width capped by contentMaxWidth, minus 40dp. A 600dp window under a larger
        // cap gives 560dp.
        val space = UpgradeSpace(
            if (pane) maxHeight else sheetMax,
            (if (pane) paneWidth else minOf(maxWidth, contentMaxWidth)) - 40.dp,
            inline,
            { legalUrl = it },
        )
        // Shared by both branches so the content and any inline pinned block scroll together under
        // the same ScrollState.
        val page: @Composable (Modifier) -> Unit = { modifier ->
            Column(modifier.verticalScroll(scroll)) {
                content(space)
                if (inline) pinned(space)
            }
        }

        // At 1000×800dp the window is at least 860dp wide and at least 920dp (800 × 1.15), so it
        // gets the pane. At 900×800dp it misses 920dp and stacks.
        if (pane) {
            Row(Modifier.fillMaxSize()) {
                // weight(1f) gives the page all the width left after the fixed-width pane.
                page(Modifier.weight(1f).fillMaxHeight())
                Box(
                    Modifier.width(paneWidth).fillMaxHeight().background(Theme.background),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only this branch provides true, so the pinned content can tell it is in the
                    // pane.
                    CompositionLocalProvider(LocalInPane provides true) { pinned(space) }
                    // Hairline dividing the pane from the page.
                    Spacer(
                        Modifier.align(Alignment.CenterStart).fillMaxHeight().width(1.dp)
                            .background(Theme.inkSoft.copy(alpha = 0.35f)),
                    )
                }
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                page(Modifier.weight(1f).fillMaxWidth())
                // When inline, the page already holds the block, so skipping it here avoids
                // drawing it twice.
                if (!inline) pinned(space)
            }
        }
    }
}
