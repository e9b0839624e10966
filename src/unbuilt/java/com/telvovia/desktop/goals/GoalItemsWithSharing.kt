/*
 * Renders the goal card for one index, with an unlocked card showing pace and week lines. Its
 * callbacks only write into mutable states that the caller passes in and owns.
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.AppModel
import com.telvovia.domain.Goal

class GoalItemsWithSharing(
    private val items: List<Any?>,
    private val appModel: AppModel,
    private val viewingId: MutableState<String?>,
    private val burstKey: MutableState<Int>,
    private val bursting: MutableState<Boolean>,
    private val sharing: MutableState<Goal?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item at a rendered index must be a Goal, or this cast throws.
        val goal = items[index] as Goal
        // Completing increments burstKey, so repeated completions still give distinct values, and
        // then sets bursting to true.
        GoalCard(
            goal = goal,
            locked = false,
            pace = goalPaceText(appModel, goal),
            week = goalWeekLine(appModel, goal),
            onOpen = { viewingId.value = goal.id },
            onComplete = {
                burstKey.value++
                bursting.value = true
            },
            onShare = { sharing.value = goal },
        )
    }
}
