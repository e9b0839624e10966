/*
 * Lays out the goals screen for wide windows as one scrolling column: a header, empty-state text
 * when there are no goals, then a grid with one GoalCard per shown goal. The toggle's measured
 * width is written into a shared MutableState by onToggleMeasured and read by toggleOffset, so the
 * offset is only right once a measurement has been stored.
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.goals_empty_body
import com.telvovia.desktop.generated.resources.goals_empty_title
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.wideGutter
import org.jetbrains.compose.resources.stringResource

// Wide layout of the goals screen: header, empty-state text and an equal-height card grid.
@Composable
private fun GoalsWideGrid(
    appModel: AppModel,
    shown: List<Goal>,
    gated: List<Goal>,
    isEmpty: Boolean,
    addButton: @Composable () -> Unit,
    toggle: @Composable () -> Unit,
    squares: Boolean,
    onOpen: (Goal) -> Unit,
    onShare: (Goal) -> Unit,
    onUnlock: () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxWidth comes from the BoxWithConstraints scope, so the gutter tracks the actual window
        // width and pads both sides equally.
        val gutter = wideGutter(maxWidth, 28.dp)
        // verticalScroll comes before padding, so the padding sits inside the scrolled content and
        // scrolls along with it.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(start = gutter, top = 20.dp, end = gutter, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The tab toggle is only shown when there is something to filter.
            GoalsWideHeader(addButton, toggle.takeIf { !isEmpty })
            // The empty-state text appears above the grid, and the grid is still composed
            // afterwards.
            if (isEmpty) {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(stringResource(Res.string.goals_empty_title), color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    // A fixed 6dp gap between the title and body texts.
                    Box(Modifier.height(6.dp))
                    Text(stringResource(Res.string.goals_empty_body), color = Theme.inkSoft, fontSize = 15.sp, textAlign = TextAlign.Center)
                }
            }
            // A font scale of exactly 1.5 counts as large, while 1.3 keeps the normal cell widths.
            val large = LocalDensity.current.fontScale >= 1.5f
            // With a large font scale the huge minimum cell width forces a single column.
            val minCell = if (large) 100000.dp else if (squares) 200.dp else 340.dp
            // Square cards use a 200dp minimum cell width and pass 3; other cards use 340dp and
            // pass 2.
            EqualHeightGrid(minCell, 20.dp, if (squares) 3 else 2, squares) {
                // `goal in gated` is a linear search of the gated list, repeated for every card.
                shown.forEach { goal ->
                    GoalCard(
                        goal = goal, appModel = appModel, gated = goal in gated,
                        onOpen = { onOpen(goal) }, onShare = { onShare(goal) }, onUnlock = onUnlock,
                    )
                }
            }
        }
    }
}

// Stores the measured width of the header title.
private fun onTitleMeasured(titleWidth: MutableState<Int>, width: Int) {
    // Writing the state value makes Compose recompose anything that reads titleWidth.
    titleWidth.value = width
}

// Centres the toggle between start and end, never letting it slide past the left edge.
private fun Density.toggleOffset(start: Int, end: Int, toggleWidth: MutableState<Int>): IntOffset =
    IntOffset(((start + end) / 2 - toggleWidth.value / 2).coerceAtLeast(0), 0)

// Stores the measured width of the header toggle.
private fun onToggleMeasured(toggleWidth: MutableState<Int>, size: IntSize) {
    // Only the width is kept. For example, with start 100, end 500 and width 120, toggleOffset
    // gives 240. With start 0, end 80 and width 200 it would give -60, which is clamped to 0.
    toggleWidth.value = size.width
}
