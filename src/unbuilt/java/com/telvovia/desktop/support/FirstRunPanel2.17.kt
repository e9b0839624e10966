package com.telvovia.desktop.support

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// ---- Goals tab ----

// Slot that shows the goal photo picker.
private fun goalsTabPhotoSlot(photo: @Composable () -> Unit): @Composable () -> Unit = { photo() }

// Slot that shows the goal fields.
private fun goalsTabFieldsSlot(fields: @Composable () -> Unit): @Composable () -> Unit = { fields() }

// Content of the goal dropdown menu: picking a goal stores it on the model and closes the menu.
@Composable
private fun ColumnScope.goalRowMenu(model: FirstRunModel, open: MutableState<Boolean>, name: String) {
    // The menu entries come from the goals held on the shared app model, so goals saved elsewhere
    // show up here.
    val goals = model.appModel.goals
    // Whenever the goal list is empty, the loop below adds nothing, so the menu always shows at
    // least one entry.
    if (goals.isEmpty()) {
        // With no saved goals, the current name is the only entry and just closes the menu.
        DropdownMenuItem(
            text = { Text(name) },
            onClick = tracked("panel_2", "choose_goal") { open.value = false },
        )
    }
    goals.forEach { g ->
        DropdownMenuItem(
            text = { Text(g.name) },
            onClick = tracked("panel_2", "choose_goal") {
                // The goal id and the goal name are written together, so the stored id and the
                // shown name always refer to the same goal.
                model.savedGoalId = g.id
                model.goalName = g.name
                open.value = false
            },
        )
    }
}

// ---- Log tab ----

private fun logTabSetItemText(model: FirstRunModel): (String) -> Unit = { model.itemText = it }

/**
 * Each log-tab setter writes the typed string straight onto the model, with no trimming or checks.
 */
private fun logTabSetReadyText(model: FirstRunModel): (String) -> Unit = { model.readyText = it }

private fun logTabSetSpentText(model: FirstRunModel): (String) -> Unit = { model.spentText = it }

@Composable
private fun logTabCategoryGrid(model: FirstRunModel, locked: Boolean) {
    // The grid glows only while the log step is CATEGORY, and locking turns it off entirely.
    CategoryGrid(
        model = model,
        glow = model.logStep == LogStep.CATEGORY,
        enabled = !locked,
        onPick = { kind ->
            val label = model.categoryLabels.getOrNull(kind.ordinal) ?: ""
            // Only replace the item text when it is empty or still holds a category label.
            if (model.itemText.isEmpty() || model.itemText in model.categoryLabels) {
                // A label the user typed, such as "Coffee", is kept. A label left by an earlier
                // pick is replaced. The picked kind is stored either way.
                model.itemText = label
            }
            model.picked = kind
        },
    )
}
