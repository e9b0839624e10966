/*
 * Draws the first-run panel's tab strip as a bordered row of equal-width tab cells, with an
 * overlay row of matching cells stacked on top so that one cell can glow. The shown tab and each
 * tab's completion come from the FirstRunModel. Tapping a cell writes that tab back to model.tab.
 * The glow moves to model.tabToDo only after the current tab is done.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_tab_goals
import com.telvovia.desktop.generated.resources.fr_tab_log
import com.telvovia.desktop.generated.resources.fr_tab_plan

@Composable
private fun PanelTabs(model: FirstRunModel) {
    // One shape serves both clip and border, so the white fill and the accent outline follow the
    // same rounded corners.
    val shape = RoundedCornerShape(pt(14f))
    // Whether the currently shown tab has been completed.
    val thisTabDone = when (model.tab) {
        PanelTab.GOALS -> model.savedGoalId != null
        PanelTab.LOG -> model.loggedDiff != null
        PanelTab.PLAN -> model.planAnswered
    }
    // The next tab to visit glows only once the current tab is done.
    val hintAt = model.tabToDo?.takeIf { it != model.tab && thisTabDone }

    // The Box is the parent that the overlay row measures against with matchParentSize, so the
    // overlay covers exactly the tab row.
    Box(modifier = Modifier.width(pt(580f)), contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(Color.White)
                .border(pt(2f), Theme.accent, shape),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            PanelTab.entries.forEachIndexed { i, tab ->
                if (i > 0) Box(Modifier.width(pt(2f)).height(pt(54f)).background(Theme.accent))
                val (label, area, word) = when (tab) {
                    PanelTab.GOALS -> Triple(stringResource(Res.string.fr_tab_goals), "panel_2", "tab_goals")
                    PanelTab.LOG -> Triple(stringResource(Res.string.fr_tab_log), "panel_2", "tab_log_a_diff")
                    PanelTab.PLAN -> Triple(stringResource(Res.string.fr_tab_plan), "panel_2", "tab_plan_a_spend")
                }
                // Each cell gets weight 1, so all cells get an equal share of the width. A click
                // sets model.tab, which recomposes the strip and recalculates thisTabDone and
                // hintAt.
                TabCell(label, model.tab == tab, Modifier.weight(1f), area, word) { model.tab = tab }
            }
        }
        // Overlay row with one cell per tab; only the hinted tab's cell gets the glowing surface.
        Row(Modifier.matchParentSize(),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            PanelTab.entries.forEach { tab ->
                val boxModifier = Modifier.weight(1f).fillMaxHeight()
                Box(
                    if (tab == hintAt) {
                        boxModifier
                            .panelSurface(Color.Transparent, 8.dp, true)
                    } else boxModifier
                )
            }
        }
    }
}
