/*
 * Renders the goal row of a first-run step: a rounded pill that shows the current goal and opens a
 * menu of the app's goals plus an Example entry. All values are read from a FirstRunModel during
 * composition. Every change goes back through that model, via goalName, commitGoal,
 * enterExampleMode and awaitBuild, so the label and enabled state follow the model on
 * recomposition. The only local state is whether the menu is open.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme

// Step 2 — the goal. A dropdown pill showing the chosen goal's name (falling back to the typed name,
// then the Example goal's name); it is enabled once a goal is saved or the Example goal is shown.
@Composable
private fun GoalRow(model: FirstRunModel) {
    // The pill's click sets this true; dismissing the menu or clicking any item sets it false, so
    // the menu closes after each choice.
    var open by remember { mutableStateOf(false) }
    // When false, the click handler is disabled and the row's content fades to 0.45 alpha.
    val ready = model.savedGoalId != null || model.exampleGoalShown
    // Null when savedGoalId is null or no goal in the list has that id.
    val saved = model.appModel.goals.firstOrNull { it.id == model.savedGoalId }
    // For example, with no saved goal and goalName "" the label is exampleGoalName, while goalName
    // "Run" gives "Run"; ifEmpty only replaces an empty string.
    val chosenName = saved?.name ?: model.goalName.ifEmpty { model.exampleGoalName }
    Box(modifier = Modifier.fillMaxWidth()) {
        // One shape is shared by background, clip and border so the fill, the click area and the
        // outline have the same corners.
        val shape = RoundedCornerShape(pt(10f))
        // alpha comes last in the chain, so it dims only the text and icon drawn inside; the white
        // fill and border drawn by earlier modifiers stay at full strength.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.9f), shape)
                .clip(shape)
                .border(1.dp, fieldBorder, shape)
                .trackedClickable("panel_2", "open_goal_menu", enabled = ready, role = Role.Button) { open = true }
                .defaultMinSize(minHeight = pt(40f))
                .padding(horizontal = 10.dp, vertical = 0.dp)
                .alpha(if (ready) 1f else 0.45f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Mirror the trailing icon so the name sits centered in the pill.
            Spacer(Modifier.size(16.dp))
            // weight(1f) gives the name all the width left between the spacer and the icon.
            Text(
                chosenName,
                color = Theme.ink,
                fontSize = ptSp(15f),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
            // The icon has no content description because the row itself carries the button role.
            Icon(
                Icons.Filled.SwapVert,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Theme.inkSoftOnSage,
            )
        }
        // The menu is anchored to the enclosing Box, so it opens at the pill. The Example entry is
        // highlighted when the saved goal's name, not its id, equals exampleGoalName. Its click
        // passes the id returned by enterExampleMode straight to awaitBuild.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Selecting a goal chooses it and closes the menu.
            for (goal in model.appModel.goals) {
                // The saved goal is shown ExtraBold in ink. Test tags come from Crumbs.slug of the
                // name, so two goals with the same name get the same tag.
                DropdownMenuItem(
                    text = {
                        Text(
                            goal.name,
                            fontWeight = if (goal.id == model.savedGoalId) FontWeight.ExtraBold else FontWeight.Bold,
                            color = if (goal.id == model.savedGoalId) Theme.ink else Theme.inkCard,
                        )
                    },
                    onClick = {
                        // Set the name explicitly before committing the goal.
                        model.goalName = goal.name
                        model.commitGoal()
                        open = false
                    },
                    colors = fieldMenuItemColors(trackedTestTag("panel_2", "goal_menu_item_${Crumbs.slug(goal.name)}")),
                )
            }
            // The Example goal is a menu choice that enters example mode and waits for its build.
            DropdownMenuItem(
                text = {
                    Text(
                        model.exampleGoalName,
                        fontWeight = FontWeight.Bold,
                        color = if (saved != null && saved.name == model.exampleGoalName) Theme.ink else Theme.inkCard,
                    )
                },
                onClick = {
                    val buildId = model.enterExampleMode()
                    model.awaitBuild(buildId, exampleGoal = true)
                    open = false
                },
                colors = fieldMenuItemColors(trackedTestTag("panel_2", "goal_menu_item_example")),
            )
        }
    }
}
