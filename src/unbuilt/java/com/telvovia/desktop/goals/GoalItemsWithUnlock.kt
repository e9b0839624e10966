/*
 * Renders the goal card for one index in its locked form, with no pace text and only the week
 * line.
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telvovia.desktop.support.AppModel
import com.telvovia.domain.Goal

class GoalItemsWithUnlock(
    private val items: List<Any?>,
    private val appModel: AppModel,
    private val onUnlock: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Items at a rendered index must be Goal, or the cast throws.
        val goal = items[index] as Goal
        // Open and share both call onUnlock, and no onComplete is passed.
        GoalCard(
            goal = goal,
            locked = true,
            pace = null,
            week = goalWeekLine(appModel, goal),
            onOpen = { onUnlock() },
            onShare = { onUnlock() },
        )
    }
}
