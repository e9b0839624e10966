/*
 * Builds the goals screen as lazy-list content: a header, an add button, a view-mode toggle, and
 * goals shown either as a square grid or as rows. The caller passes goals already split into shown
 * and gated lists, and gated goals go to their own item builder together with the unlock callback.
 * Screen state lives in MutableState holders owned by the caller and threaded down. The get/set
 * pairs at the end read and write those holders. Adding a goal is wrapped in PremiumLocked, which
 * receives a lock flag computed from capabilities and active goals.
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PremiumLocked
import com.telvovia.domain.Goal
import com.telvovia.domain.GoalStatus

@Composable
private fun newGoalLock(appModel: AppModel, onUnlock: () -> Unit, creating: MutableState<Boolean>) {
    // Users without multiple goals hit the upgrade prompt when they already have an
    // active goal and try to add another. Zero goals is not a gate. Keyed off
    // active goals so a completed goal doesn't consume the slot.
    val locked = !appModel.capabilities.allowsMultipleGoals &&
        appModel.goals.any { it.status == GoalStatus.ACTIVE }
    // Example: without multiple-goal capability, one ACTIVE goal gives locked = true, while only
    // COMPLETED goals give false. The creating state reaches newGoalContent unchanged either way.
    PremiumLocked(
        isLocked = locked,
        area = "goals",
        button = "new_goal",
        onLockedTap = onUnlock,
        content = { newGoalContent(creating = creating) },
    )
}

@Composable
private fun goalGrid(
    shown: List<Goal>,
    gated: List<Goal>,
    appModel: AppModel,
    viewingId: MutableState<String?>,
    sharing: MutableState<Goal?>,
    onUnlock: () -> Unit,
) {
    // Large text gets a single column; the oversized minimum cell keeps it at one.
    val columns = if (LocalDensity.current.fontScale >= 1.5f) 1 else 2
    // Both shown and gated go into the grid content, unlike the row view, which emits gated goals
    // in their own items block.
    EqualHeightGrid(
        minCell = if (columns == 1) 100000.dp else 140.dp,
        spacing = 12.dp,
        maxColumns = columns,
        square = true,
    ) { goalGridContent(shown, gated, appModel, viewingId, sharing, onUnlock) }
}

@Composable
private fun goalsViewToggle(viewStore: GoalsViewPreferenceStore, viewModeState: MutableState<GoalsViewMode>) {
    val mode = viewModeState.value
    // Keyed on viewStore only, so the lambda is rebuilt when the store changes and otherwise keeps
    // the viewModeState captured when it was first built.
    val onChange: (GoalsViewMode) -> Unit = remember(viewStore) {
        { selected -> onViewModeChange(viewStore, viewModeState, selected) }
    }
    GoalsViewToggle(mode = mode, onChange = onChange)
}

// The list body: header, add button, the toggle when non-empty, the empty message
// when empty, then either the square grid or the row list with the gated goals under it.
private fun LazyListScope.goalListContent(
    all: List<Goal>,
    shown: List<Goal>,
    gated: List<Goal>,
    addButton: @Composable () -> Unit,
    toggle: @Composable () -> Unit,
    viewModeState: MutableState<GoalsViewMode>,
    appModel: AppModel,
    viewingId: MutableState<String?>,
    shareSheet: MutableState<Goal?>,
    onUnlock: () -> Unit,
    burstKey: MutableState<Int>,
    bursting: MutableState<Boolean>,
) {
    // Sizes scale with Theme.fontScale; at 1.2 the header is 17 × 1.2 = 20.4 sp.
    item { Text("Goals", fontSize = (17 * Theme.fontScale).sp) }

    item { addButtonItem(addButton) }

    // The toggle and the empty message have opposite conditions, so exactly one of them appears.
    if (all.isNotEmpty()) {
        item { toggleItem(toggle) }
    }

    if (all.isEmpty()) {
        item {
            Text(
                "No goals yet. Add a goal to begin your journal.",
                fontSize = (11 * Theme.fontScale).sp,
                color = Theme.textSecondary,
            )
        }
    }

    // Square grid, else one row per shown goal with the gated goals after them.
    if (viewMode(viewModeState) == GoalsViewMode.SQUARES) {
        item { goalGrid(shown, gated, appModel, viewingId, shareSheet, onUnlock) }
    } else {
        // Keys are goal ids, so Compose keeps each row's state tied to its goal across reorders.
        // Lazy-list keys must be unique, so ids must not repeat within shown or between shown and
        // gated.
        items(
            count = shown.size,
            key = { index -> shown[index].id },
            itemContent = shownGoalItem(shown, appModel, viewingId, burstKey, bursting, shareSheet),
        )
        // A count of zero would add nothing, so this check only skips an empty call.
        if (gated.isNotEmpty()) {
            items(
                count = gated.size,
                key = { index -> gated[index].id },
                itemContent = gatedGoalItem(gated, appModel, onUnlock),
            )
        }
    }

    // A 24dp spacer after the last item leaves room at the bottom of the list.
    item { Spacer(modifier = Modifier.height(24.dp)) }
}

/**
 * Each pair only reads or writes the holder's value, and a write recomposes whatever reads that
 * state.
 */
private fun editingGoal(state: MutableState<Goal?>): Goal? = state.value
private fun setEditingGoal(state: MutableState<Goal?>, goal: Goal?) { state.value = goal }
private fun viewingId(state: MutableState<String?>): String? = state.value
private fun setViewingId(state: MutableState<String?>, value: String?) { state.value = value }
private fun sharingGoal(state: MutableState<Goal?>): Goal? = state.value
private fun setSharingGoal(state: MutableState<Goal?>, value: Goal?) { state.value = value }
private fun openDiffId(state: MutableState<String?>): String? = state.value
private fun setOpenDiffId(state: MutableState<String?>, value: String?) { state.value = value }
private fun isCreating(state: MutableState<Boolean>): Boolean = state.value
private fun setCreating(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * burstKey and bursting travel together into shownGoalItem.
 */
private fun burstKey(state: MutableState<Int>): Int = state.value
private fun setBurstKey(state: MutableState<Int>, value: Int) { state.value = value }
private fun isBursting(state: MutableState<Boolean>): Boolean = state.value
private fun setBursting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun viewMode(state: MutableState<GoalsViewMode>): GoalsViewMode = state.value
private fun setViewMode(state: MutableState<GoalsViewMode>, mode: GoalsViewMode) { state.value = mode }
