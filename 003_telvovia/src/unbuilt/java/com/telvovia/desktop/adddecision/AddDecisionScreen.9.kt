/*
 * Helpers for the add-decision form that read and change Compose state objects the caller owns, so
 * each call's effect shows on the next recomposition. A save passes through showMySavings, which
 * checks both amounts before handing off to performSave. Editing is a pair: beginEdit stores a
 * snapshot and cancelEdit puts it back. Leaving goes through finish, which can show the reward
 * screen once before handleRewardDone offers the rating ask and dismisses. Deleting and unlocking
 * clear the dialog or focus state before they act.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import com.telvovia.desktop.goals.WindowConfetti
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.ConfettiOnSkipPreferenceStore
import com.telvovia.desktop.support.RatingAsk
import com.telvovia.desktop.support.tracked
import com.telvovia.domain.Decision
import com.telvovia.domain.MilestoneTimeline
import com.telvovia.domain.Money
import com.telvovia.domain.Plan
import java.io.IOException

// Switches the form to its compact layout when the available height is small for the font scale.
@Composable
private fun BoxWithConstraintsScope.FormCompactProvider(content: @Composable () -> Unit) {
    // maxHeight comes from the enclosing BoxWithConstraints, so the compact flag is worked out
    // again whenever the height or the font scale changes.
    CompositionLocalProvider(
        LocalFormCompact provides formCompact(maxHeight, LocalDensity.current.fontScale, 560),
        content = content,
    )
}

@Composable
private fun saveFailedButton(showingSaveErrorState: MutableState<Boolean>) {
    // The closure is remembered so the same instance is reused across recompositions.
    val setShowingSaveError = remember {
        {
            showingSaveErrorState.value = false
        }
    }
    // The OK handler is wrapped by tracked under area add_diff and id ok_save_failed, and it only
    // clears the flag that shows the save-failure message.
    TextButton(onClick = tracked("add_diff", "ok_save_failed") { setShowingSaveError() }) { Text("OK") }
}

@Composable
private fun deleteFailedButton(showingDeleteErrorState: MutableState<Boolean>) {
    val setShowingDeleteError = remember {
        {
            showingDeleteErrorState.value = false
        }
    }
    // Same as the save-failure button, but it clears the delete-failure flag under id
    // ok_delete_failed.
    TextButton(onClick = tracked("add_diff", "ok_delete_failed") { setShowingDeleteError() }) { Text("OK") }
}

@Composable
private fun PrimaryFormButton(
    text: String,
    id: String,
    enabled: Boolean,
    area: String,
    onClick: () -> Unit,
) {
    // The caller supplies area and id, so each primary button is tracked under its own names while
    // sharing one look.
    Button(onClick = tracked(area, id) { onClick() }, enabled = enabled) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Snapshot of the form taken by beginEdit and restored by cancelEdit. The amounts are kept as the
 * raw field text, not as Money, so partly typed input comes back exactly as it was.
 */
private class EditStart(
    val baseline: String,
    val actual: String,
    val label: String,
    val categoryKey: String?,
    val goalId: String?,
)

/**
 * Saves the entered decision once both amounts are present; otherwise shows the matching
 * note and moves focus to the missing amount field.
 */
private fun showMySavings(
    baseline: Money?,
    enterReadyNote: String,
    actual: Money?,
    enterActualNote: String,
    noteState: MutableState<String?>,
    baselineFocusRequester: FocusRequester,
    actualFocusRequester: FocusRequester,
    focusManager: FocusManager,
    appModel: AppModel,
    plan: Plan,
    onDismiss: () -> Unit,
    confettiPreference: ConfettiOnSkipPreferenceStore,
    windowConfetti: WindowConfetti,
    minorUnitDigits: Int,
    noDiffNote: String,
    categoryKeyState: MutableState<String?>,
    selectedGoalIdState: MutableState<String?>,
    editingState: MutableState<Boolean>,
    savedDecisionState: MutableState<Decision?>,
    labelState: MutableState<String>,
    revealedState: MutableState<Money?>,
    editStartState: MutableState<EditStart?>,
    confettiKeyState: MutableIntState,
    confettiPlayingState: MutableState<Boolean>,
    newlyReachedMilestonesState: MutableState<List<MilestoneTimeline.Entry>>,
    showingRewardState: MutableState<Boolean>,
    showingSaveErrorState: MutableState<Boolean>,
) {
    /**
     * The baseline is checked first, so when both amounts are missing only the baseline note shows
     * and focus goes to the baseline field.
     */
    if (baseline == null) {
        noteState.value = enterReadyNote
        // requestFocus can throw when the requester is not attached to a composed field;
        // runCatching keeps the note from being lost in that case.
        runCatching { baselineFocusRequester.requestFocus() }
        return
    }
    if (actual == null) {
        noteState.value = enterActualNote
        runCatching { actualFocusRequester.requestFocus() }
        return
    }
    /**
     * The earlier prompt is cleared before saving so it does not linger after a successful entry.
     */
    noteState.value = null
    performSave(
        baseline = baseline,
        actual = actual,
        focusManager = focusManager,
        appModel = appModel,
        plan = plan,
        onDismiss = onDismiss,
        confettiPreference = confettiPreference,
        windowConfetti = windowConfetti,
        minorUnitDigits = minorUnitDigits,
        noDiffNote = noDiffNote,
        categoryKeyState = categoryKeyState,
        selectedGoalIdState = selectedGoalIdState,
        editingState = editingState,
        savedDecisionState = savedDecisionState,
        labelState = labelState,
        revealedState = revealedState,
        editStartState = editStartState,
        confettiKeyState = confettiKeyState,
        confettiPlayingState = confettiPlayingState,
        newlyReachedMilestonesState = newlyReachedMilestonesState,
        showingRewardState = showingRewardState,
        noteState = noteState,
        showingSaveErrorState = showingSaveErrorState,
    )
}

private fun beginEdit(
    baselineTextState: MutableState<String>,
    actualTextState: MutableState<String>,
    labelState: MutableState<String>,
    categoryKeyState: MutableState<String?>,
    selectedGoalIdState: MutableState<String?>,
    editStartState: MutableState<EditStart?>,
    noteState: MutableState<String?>,
    editingState: MutableState<Boolean>,
) {
    // The snapshot is taken before editing turns on, so it holds the values as they were before
    // any change.
    editStartState.value = EditStart(
        baseline = baselineTextState.value,
        actual = actualTextState.value,
        label = labelState.value,
        categoryKey = categoryKeyState.value,
        goalId = selectedGoalIdState.value,
    )
    noteState.value = null
    editingState.value = true
}

private fun cancelEdit(
    focusManager: FocusManager,
    editStartState: MutableState<EditStart?>,
    baselineTextState: MutableState<String>,
    actualTextState: MutableState<String>,
    labelState: MutableState<String>,
    categoryKeyState: MutableState<String?>,
    selectedGoalIdState: MutableState<String?>,
    noteState: MutableState<String?>,
    editingState: MutableState<Boolean>,
) {
    focusManager.clearFocus()
    // With no snapshot the fields keep their current values, but editing still ends and the note
    // is cleared.
    editStartState.value?.let { start ->
        baselineTextState.value = start.baseline
        actualTextState.value = start.actual
        labelState.value = start.label
        categoryKeyState.value = start.categoryKey
        selectedGoalIdState.value = start.goalId
    }
    editStartState.value = null
    noteState.value = null
    editingState.value = false
}

private fun deleteSaved(
    appModel: AppModel,
    onDismiss: () -> Unit,
    savedDecisionState: MutableState<Decision?>,
    confirmingDeleteState: MutableState<Boolean>,
    revealedState: MutableState<Money?>,
    showingDeleteErrorState: MutableState<Boolean>,
) {
    // With no saved decision the function returns without changing any state.
    val decision = savedDecisionState.value ?: return
    // The confirmation closes before the attempt, so a failure shows the error flag in place of
    // the confirm dialog.
    confirmingDeleteState.value = false
    try {
        appModel.deleteDecision(decision.id)
        savedDecisionState.value = null
        revealedState.value = null
        // The screen is dismissed only after a successful delete. On IOException the saved
        // decision and the revealed amount stay set, so the form still shows them.
        onDismiss()
    } catch (_: IOException) {
        showingDeleteErrorState.value = true
    }
}

private fun openUnlock(
    focusManager: FocusManager,
    onUnlock: (UpgradeReason) -> Unit,
    reason: UpgradeReason,
) {
    // Focus is cleared before the unlock flow gets the reason.
    focusManager.clearFocus()
    onUnlock(reason)
}

// After a save, offers the rating ask with the number of decisions not deleted; then closes.
private fun handleRewardDone(
    appModel: AppModel,
    onDismiss: () -> Unit,
    savedDecisionState: MutableState<Decision?>,
) {
    // The rating ask happens only when a decision was saved; dismissal always happens.
    if (savedDecisionState.value != null) {
        // Only decisions without deletedAt count: for example, 5 stored decisions with 2 deleted
        // gives 3.
        val activeCount = appModel.decisions.count { it.deletedAt == null }
        RatingAsk.afterSave(activeCount)
    }
    onDismiss()
}

/**
 * Shows the reward screen once when the save reached new milestones; otherwise leaves
 * through [handleRewardDone].
 */
private fun finish(
    savedDecisionState: MutableState<Decision?>,
    newlyReachedMilestonesState: MutableState<List<MilestoneTimeline.Entry>>,
    showingRewardState: MutableState<Boolean>,
    appModel: AppModel,
    onDismiss: () -> Unit,
) {
    // Example: a saved decision with two new milestones while no reward is showing sets the reward
    // flag. A later finish call, with the flag already true, falls through to handleRewardDone.
    if (
        savedDecisionState.value != null &&
        newlyReachedMilestonesState.value.isNotEmpty() &&
        !showingRewardState.value
    ) {
        showingRewardState.value = true
    } else {
        handleRewardDone(appModel, onDismiss, savedDecisionState)
    }
}
