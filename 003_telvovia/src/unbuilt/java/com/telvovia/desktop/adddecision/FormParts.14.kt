/*
 * Builds the rows of the goal dropdown and sends each row's click through tracked, with the form
 * label, "choose_goal" and a detail value. The caller owns the MutableState that holds whether the
 * menu is open. Every row's handler sets it to false before it calls back, so the menu is shut by
 * the time the selection changes.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telvovia.desktop.support.tracked
import com.telvovia.domain.Goal

// Dropdown content of the goal picker: a "no goal" row followed by one row per goal.
// Picking a row closes the menu; locked goals report the tap instead of being picked.
@Composable
private fun ColumnScope.goalPickerMenu(
    label: String,
    noGoalLabel: String,
    selectedGoalId: String?,
    goals: List<Goal>,
    lockedGoalIds: Set<String>,
    onGoalIncompatibleTap: () -> Unit,
    onGoalChange: (String?) -> Unit,
    goalMenuExpanded: MutableState<Boolean>,
) {
    // This row is never locked and is selected when selectedGoalId is null. Choosing it sends null
    // to onGoalChange.
    GoalMenuRow(
        title = noGoalLabel,
        goal = null,
        selected = selectedGoalId == null,
        locked = false,
        onClick =
            tracked(
                label,
                "choose_goal",
                "none",
                remember(onGoalChange) {
                    {
                        setGoalPickerOpen(goalMenuExpanded, false)
                        onGoalChange(null)
                    }
                },
            ),
    )
    goals.forEach { goal ->
        val incompatible = goal.id in lockedGoalIds
        // The remember keys rebuild a row's handler whenever its goal, its lock state or either
        // callback changes.
        GoalMenuRow(
            title = goal.name,
            goal = goal,
            selected = selectedGoalId == goal.id,
            locked = incompatible,
            onClick =
                tracked(
                    label,
                    "choose_goal",
                    if (incompatible) "locked" else null,
                    remember(incompatible, onGoalIncompatibleTap, onGoalChange, goal) {
                        {
                            setGoalPickerOpen(goalMenuExpanded, false)
                            // For a locked goal, only onGoalIncompatibleTap runs and the selection
                            // stays as it was. onGoalChange never receives a locked id.
                            if (incompatible) {
                                onGoalIncompatibleTap()
                            } else {
                                onGoalChange(goal.id)
                            }
                        }
                    },
                ),
        )
    }
}

private fun isGoalPickerOpen(m: MutableState<Boolean>) = m.value

/**
 * Writing the MutableState recomposes whatever reads the menu's open state.
 */
private fun setGoalPickerOpen(
    m: MutableState<Boolean>,
    open: Boolean,
) {
    m.value = open
}
