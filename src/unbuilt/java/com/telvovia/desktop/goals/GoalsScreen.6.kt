/*
 * Holds the goals screen's small helpers: setters that record which goal is being viewed or
 * shared, a composable that lays out goal squares, and lazy-list item wrappers for the title and a
 * toggle. The setters write into MutableState objects the caller owns, so each write recomposes
 * whatever reads that state. Unlocked goals open on click and share on long click, while gated
 * goals send both gestures to one unlock callback.
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.goals_title
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PersonalizedTitleKind
import com.telvovia.desktop.support.ScreenTitle
import com.telvovia.domain.Goal
import org.jetbrains.compose.resources.stringResource

/**
 * Writes straight into caller-owned state, so every composable reading viewingId recomposes.
 */
private fun onViewingIdChanged(viewingId: androidx.compose.runtime.MutableState<String?>, value: String) {
    viewingId.value = value
}

private fun onSharingChanged(sharing: androidx.compose.runtime.MutableState<Goal?>, value: Goal) {
    sharing.value = value
}

/** Opens the view of [goal]. */
private fun viewGoal(goal: Goal, viewingId: androidx.compose.runtime.MutableState<String?>) {
    // Records only the goal's id, not the Goal itself.
    viewingId.value = goal.id
}

private fun shareGoal(goal: Goal, sharing: androidx.compose.runtime.MutableState<Goal?>) {
    // Keeps the whole Goal, unlike viewGoal, which keeps only its id.
    sharing.value = goal
}

/** Lays the visible, then gated goals out. */
@Composable
private fun goalSquares(
    shown: List<Goal>,
    gated: List<Goal>,
    appModel: AppModel,
    viewingId: androidx.compose.runtime.MutableState<String?>,
    sharing: androidx.compose.runtime.MutableState<Goal?>,
    onUnlock: () -> Unit,
) {
    // Unlocked goals are emitted first, so they always come before every gated one.
    for (goal in shown) {
        val progress = goalPaceShort(appModel, goal)
        GoalSquare(
            goal = goal,
            locked = false,
            progress = progress,
            onClick = { viewGoal(goal, viewingId) },
            onLongClick = { shareGoal(goal, sharing) },
        )
    }
    // Gated goals still show their pace, but both gestures call onUnlock instead of viewing or
    // sharing.
    for (goal in gated) {
        GoalSquare(
            goal = goal,
            locked = true,
            progress = goalPaceShort(appModel, goal),
            onClick = onUnlock,
            onLongClick = onUnlock,
        )
    }
}

/** The personalized goals title with the add button at its end. */
@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.titleHeader(
    addButton: @Composable () -> Unit,
) {
    // Both children align to the end; the title's 48dp side padding leaves room for the add
    // button.
    Box(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), contentAlignment = Alignment.CenterEnd) {
        ScreenTitle(
            text = stringResource(Res.string.goals_title),
            kind = PersonalizedTitleKind.GOALS,
            modifier = Modifier.padding(horizontal = 48.dp),
        )
        // The button is drawn after the title, so it lies on top where they overlap.
        addButton()
    }
}

/**
 * Centers the toggle across the full item width.
 */
@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.toggleItem(toggle: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { toggle() }
}
