/*
 * Builds the wide layout of the goals screen as a header and a grid, each a BoxWithConstraints
 * that passes its own scope, with the slots and callbacks it was given, to a content function that
 * does the arrangement.
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.AppModel
import com.telvovia.domain.Goal

@Composable
private fun GoalsWideHeader(addButton: @Composable () -> Unit, toggle: @Composable () -> Unit) {
    // Measured widths of the title and the toggle, kept across recompositions.
    val titleWidthPx = remember { mutableStateOf(0) }
    val toggleWidthPx = remember { mutableStateOf(0) }
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Fixed sizes become whole pixels, the same unit as the measured widths; at density 2.0, 56 dp
    // is 112 px and 16 dp is 32 px.
    val actionPx = with(density) { 56.dp.roundToPx() }
    val gapPx = with(density) { 16.dp.roundToPx() }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Passing this gives the content function the box's constraints, such as its maximum
        // width.
        goalsWideHeaderContent(
            actionPx,
            toggle,
            gapPx,
            titleWidthPx,
            toggleWidthPx,
            addButton,
            this
        )
    }
}

@Composable
private fun GoalsWideGrid(
    appModel: AppModel,
    shown: List<Goal>,
    gated: List<Goal>,
    isEmpty: Boolean,
    addButton: @Composable () -> Unit,
    toggle: @Composable () -> Unit,
    squares: Boolean,
    onOpen: (String) -> Unit,
    onShare: (Goal) -> Unit,
    onUnlock: () -> Unit,
) {
    // The grid fills the whole screen and paints the theme background behind its content.
    BoxWithConstraints(Modifier.fillMaxSize().background(Theme.background)) {
        goalsWideGridContent(
            addButton,
            toggle,
            isEmpty,
            squares,
            shown,
            gated,
            appModel,
            onOpen,
            onShare,
            onUnlock,
            this
        )
    }
}
