/*
 * Adds one lazy-list row per goal; each GoalCard gets pace and week text from the app model, and
 * its edit action writes that goal into the caller's editing state.
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telvovia.desktop.support.AppModel
import com.telvovia.domain.Goal

/** The per-goal card for the goals list, including its "edit" affordance. */
internal fun LazyListScope.GoalsScreenItemContent(
    appModel: AppModel,
    items: List<Goal>,
    editing: MutableState<Goal?>,
) {
    items(items.size) {
        val goal = items[it]
        // The edit lambda is remembered per goal, so recompositions reuse it until the goal
        // changes.
        GoalCard(
            goal = goal,
            isEditing = false,
            paceText = goalPaceText(appModel, goal),
            weekLine = goalWeekLine(appModel, goal),
            onEdit = remember(goal) { { editing.value = goal } },
        )
    }
}
