/*
 * Turns the add-decision form's amounts into a saved decision and drives the screen's feedback by
 * writing into Compose state holders that the caller owns. Based on plan, editing and
 * savedDecision, performSave takes one of three paths through AppModel: it answers a plan, updates
 * an edited record, or logs a new decision. After a save it records stats and can diff milestones
 * between the decision lists from before and after the save. It then shows either the reward view
 * or the revealed diff, with optional confetti.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.telvovia.desktop.goals.WindowConfetti
import com.telvovia.desktop.milestones.MilestoneDiffing
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.ConfettiOnSkipPreferenceStore
import com.telvovia.desktop.support.FeatureFlags
import com.telvovia.desktop.support.Stats
import com.telvovia.domain.Decision
import com.telvovia.domain.DecisionConstructionError
import com.telvovia.domain.MilestoneTimeline
import com.telvovia.domain.Money
import com.telvovia.domain.Plan
import java.io.IOException

/**
 * Saves the entered decision: answers the plan when there is one, updates the record when
 * re-saving an edit, or logs a new decision, then shows the matching feedback.
 * Does nothing while the baseline or the actual amount is missing.
 */
private fun performSave(
    baseline: Money?,
    actual: Money?,
    focusManager: FocusManager,
    appModel: AppModel,
    plan: Plan?,
    onDismiss: () -> Unit,
    confettiPreference: ConfettiOnSkipPreferenceStore,
    windowConfetti: WindowConfetti?,
    minorUnitDigits: Int,
    noDiffNote: String,
    categoryKey: MutableState<String>,
    selectedGoalId: MutableState<String>,
    editing: MutableState<Boolean>,
    savedDecision: MutableState<Decision?>,
    label: MutableState<String>,
    revealed: MutableState<Money>,
    editStart: MutableState<EditStart?>,
    confettiKey: MutableIntState,
    confettiPlaying: MutableState<Boolean>,
    newlyReachedMilestones: MutableState<List<MilestoneTimeline.Entry>>,
    showingReward: MutableState<Boolean>,
    note: MutableState<String>,
    showingSaveError: MutableState<Boolean>,
) {
    // Both amounts must be present; returning here leaves focus and every state holder untouched.
    val baseline = baseline ?: return
    val actual = actual ?: return
    focusManager.clearFocus()
    // Snapshot before logging so we can diff out any milestone this decision crossed.
    val decisionsBeforeSave = appModel.decisions
    try {
        val decision =
            if (plan != null) {
                // Only the actual amount is passed when answering a plan, so the baseline checked
                // above goes unused on this path.
                when (val result = appModel.answerPlan(plan.id, actual, categoryKey.value, selectedGoalId.value)) {
                    is AppModel.PlanAnswer.Logged -> result.decision
                    // Nothing was saved (no diff, or the plan is no longer waiting): just close.
                    AppModel.PlanAnswer.NoDiff, AppModel.PlanAnswer.NotWaiting -> {
                        // Returning here skips Stats, milestone diffing and savedDecision, so a
                        // plan that saved nothing leaves no trace on the screen.
                        onDismiss()
                        return
                    }
                }
            } else {
                if (editing.value && savedDecision.value != null) {
                    // Re-saving after an edit updates the existing record instead of logging a new one.
                    val prior = savedDecision.value!!
                    val updated =
                        appModel.updateDecision(
                            id = prior.id,
                            label = label.value,
                            baseline = baseline,
                            actual = actual,
                            timestamp = prior.occurredAt,
                            linkedGoalId = selectedGoalId.value,
                            categoryRef = categoryKey.value,
                        )
                    // This path returns at the end of the block, so an edit never reaches
                    // Stats.diffLogged or milestone diffing and is not counted as a new diff.
                    savedDecision.value = updated
                    revealed.value = updated.diffCents
                    editing.value = false
                    editStart.value = null
                    // Confetti plays in the window overlay when there is one, otherwise inline.
                    if (confettiPreference.load()) {
                        // The run block runs when windowConfetti is null; incrementing confettiKey
                        // gives a fresh value each time, so repeated saves each produce a change.
                        windowConfetti?.play() ?: run {
                            confettiKey.intValue++
                            confettiPlaying.value = true
                        }
                    }
                    return
                }
                appModel.logDecision(
                    baseline = baseline,
                    actual = actual,
                    label = label.value,
                    categoryRef = categoryKey.value,
                    linkedGoalId = selectedGoalId.value,
                )
            }
        // Storing the new decision lets a later edit take the update path instead of logging a
        // duplicate.
        savedDecision.value = decision
        Stats.diffLogged(decision)
        if (FeatureFlags.milestonesEnabled) {
            // Diffing the pre-save snapshot against the post-save list means only milestones
            // crossed by this one save are reported.
            newlyReachedMilestones.value =
                MilestoneDiffing.newlyReached(
                    previousDecisions = decisionsBeforeSave,
                    updatedDecisions = appModel.decisions,
                    minorUnitDigits = minorUnitDigits,
                )
        }
        if (plan != null) {
            // A plan answer goes on to the reward view.
            showingReward.value = true
        } else {
            // The diff is revealed only for a direct log; a plan answer leaves revealed unchanged.
            revealed.value = decision.diffCents
            if (confettiPreference.load()) {
                windowConfetti?.play() ?: run {
                    confettiKey.intValue++
                    confettiPlaying.value = true
                }
            }
        }
    } catch (error: DecisionConstructionError) {
        // The decision could not be built: show the no-diff note instead.
        note.value = noDiffNote
    } catch (error: IOException) {
        // Only the flag is set; state written before the failure, such as savedDecision, is not
        // rolled back.
        showingSaveError.value = true
    }
}
