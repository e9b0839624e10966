/*
 * Lays out the log and plan tabs of the first-run panel in Compose, splitting each form into
 * weighted left and right columns fed by one FirstRunModel.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalFocusManager

/** Log tab: two columns whose inputs are locked once a diff has been logged. */
@Composable
private fun LogTab(model: FirstRunModel) {
    val focusManager = LocalFocusManager.current
    // Both columns get the same flag, so logging a diff locks the grid and the rest together.
    val locked = model.loggedDiff != null
    TwoColumns(
        leftWeight = 15.3f,
        left = { logTabGrid(model, locked) },
        right = { logTabRest(model, locked, focusManager) },
    )
}

/** Plan tab: shows the result once the plan is answered, the check-in once an amount is planned,
 * and the form otherwise. */
@Composable
private fun PlanTab(model: FirstRunModel, onPickDateTime: () -> Unit) {
    when {
        // The answered check comes first, so a plan with an amount set still shows its result once
        // answered.
        model.planAnswered -> PlanResult(model)
        model.plannedAmount != null -> PlanCheckIn(model)
        else -> PlanForm(model, onPickDateTime)
    }
}

@Composable
private fun PlanForm(model: FirstRunModel, onPickDateTime: () -> Unit) {
    // The right column gets this focus manager along with the date-time picker callback.
    val focusManager = LocalFocusManager.current
    TwoColumns(
        leftWeight = 8.3f,
        left = { planFormGrid(model) },
        right = { planFormRest(model, focusManager, onPickDateTime) },
    )
}
