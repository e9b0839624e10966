/*
 * Provides helpers for goal cards: a grid layout that gives every cell one shared width and
 * height, a gradient brush that fades a goal photo toward the colour opposite its text, and a pace
 * line shown only to premium users. The grid's measure policy is cached and rebuilt only when one
 * of its parameters changes. The pace text reads premium status and pace from AppModel on each
 * composition and formats the count with plural resources.
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.goals_pace_projection
import com.telvovia.desktop.generated.resources.recurring_period_months
import com.telvovia.desktop.generated.resources.recurring_period_weeks
import com.telvovia.desktop.support.AppModel
import com.telvovia.domain.Goal
import com.telvovia.domain.GoalPace
import com.telvovia.domain.GoalPhotoTextColor
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

@Composable
private fun EqualHeightGrid(
    minCell: Dp,
    spacing: Dp,
    maxColumns: Int = Int.MAX_VALUE,
    square: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Keying remember on all four parameters rebuilds the MeasurePolicy whenever any of them
    // changes, so the cached lambda never measures with stale values.
    val policy = remember(minCell, spacing, maxColumns, square) {
        MeasurePolicy { measurables, constraints ->
            val gap = spacing.roundToPx()
            val minCellPx = minCell.roundToPx()
            // Largest column count whose cells still meet `minCell`, clamped to at
            // least one and at most `maxColumns`; cells share the
            // available width evenly.
            val columns = ((constraints.maxWidth + gap) / (minCellPx + gap)).coerceIn(1, maxColumns)
            // Example: maxWidth 1000, gap 16 and minCell 300 give columns 1016 / 316 = 3 and
            // cellWidth (1000 - 32) / 3 = 322. Integer division can leave up to columns - 1 pixels
            // unused at the right edge.
            val cellWidth = (constraints.maxWidth - gap * (columns - 1)) / columns
            // Measure every cell at its intrinsic height from the *same* width so
            // wrapping text can't push cells out of alignment, then give every
            // cell the height of the tallest one. Cell `i` lands at
            // column `i % columns`, row `i / columns`.
            val cellHeight = maxOf(
                measurables.maxOfOrNull { it.maxIntrinsicHeight(cellWidth) } ?: 0,
                if (square) cellWidth else 0,
            )
            // Constraints.fixed forces each child to exactly the shared size. With square set, the
            // height is never less than the width.
            val placeables = measurables.map { it.measure(Constraints.fixed(cellWidth, cellHeight)) }
            // Ceiling division, so 7 cells in 3 columns give 3 rows.
            val rowCount = (placeables.size + columns - 1) / columns
            // Empty content yields height 0 instead of a negative gap term. Three rows of 200 with
            // gap 16 give 632.
            val totalHeight = if (rowCount == 0) 0 else rowCount * cellHeight + (rowCount - 1) * gap
            layout(constraints.maxWidth, totalHeight) {
                placeables.forEachIndexed { index, placeable ->
                    val col = index % columns
                    val row = index / columns
                    // placeRelative mirrors the x offset in right-to-left layouts.
                    placeable.placeRelative(col * (cellWidth + gap), row * (cellHeight + gap))
                }
            }
        }
    }
    Layout(content, Modifier.fillMaxWidth(), measurePolicy = policy)
}

fun goalPhotoScrimBrush(textColor: GoalPhotoTextColor): Brush {
    // Fade toward the opposite of the text colour so the copy stays legible on
    // any photo: light text needs a dark scrim and vice versa.
    val scrim = when (textColor) {
        GoalPhotoTextColor.LIGHT -> Theme.photoText(GoalPhotoTextColor.DARK)
        GoalPhotoTextColor.DARK -> Theme.photoText(GoalPhotoTextColor.LIGHT)
    }
    // The top stays transparent and the bottom reaches 78% opacity, so only the lower part of the
    // photo, under the text, is tinted.
    return Brush.verticalGradient(0f to Color.Transparent, 1f to scrim.copy(alpha = .78f))
}

@Composable
private fun goalPaceText(
    appModel: AppModel,
    goal: Goal,
): String? {
    // Returning null tells the caller there is no pace line to show, and a missing pace is handled
    // the same way.
    if (!appModel.isPremium()) return null

    val pace = appModel.goalPace(goal) ?: return null
    val durationText = when (pace.unit) {
        // pace.value both selects the plural form and fills the count placeholder.
        GoalPace.Unit.WEEKS -> pluralStringResource(Res.plurals.recurring_period_weeks, pace.value, pace.value)
        GoalPace.Unit.MONTHS -> pluralStringResource(Res.plurals.recurring_period_months, pace.value, pace.value)
    }
    return stringResource(Res.string.goals_pace_projection, durationText)
}
