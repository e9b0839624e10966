/*
 * Builds the action buttons and the category picker of a form for recording a decision. The action
 * column switches on isRevealed. While the result is hidden, a primary button passes every form
 * value and state holder to showMySavings. Once it is shown, a Done button calls finish instead.
 * While the result is hidden and a plan is attached, a second action appears below: edit plan or
 * remind me later. The category section writes the picked key and the text-field focus into state
 * owned by the caller, and sends locked taps to openUnlock.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.action_done
import com.telvovia.desktop.generated.resources.form_show_my_savings
import com.telvovia.desktop.goals.WindowConfetti
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.plans.RemindMeLaterButton
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.ConfettiOnSkipPreferenceStore
import com.telvovia.desktop.support.tracked
import com.telvovia.domain.Money
import com.telvovia.domain.Plan
import org.jetbrains.compose.resources.stringResource

/**
 * Draws the buttons under the form but holds no state of its own. Every MutableState and
 * MutableIntState comes from the caller and is passed unchanged to showMySavings or finish, so
 * whatever those functions change is visible to the caller's composition.
 */
@Composable
private fun addDecisionActions(
    isRevealed: Boolean,
    appModel: AppModel,
    onDismiss: () -> Unit,
    baseline: Money?,
    enterReadyNote: String,
    actual: Money?,
    enterActualNote: String,
    focusManager: FocusManager,
    plan: Plan?,
    confettiPreference: ConfettiOnSkipPreferenceStore?,
    windowConfetti: WindowConfetti,
    minorUnitDigits: Int,
    noDiffNote: String,
    onEditPlan: (() -> Unit)?,
    savedDecision: MutableState<DecisionRecord?>,
    newlyReachedMilestones: MutableState<List<Money?>?>,
    showingReward: MutableState<RewardMoment?>,
    note: MutableState<String?>,
    baselineFocusRequester: FocusRequester?,
    actualFocusRequester: FocusRequester?,
    categoryKey: MutableState<String>,
    selectedGoalId: MutableState<String?>,
    editing: MutableState<Boolean?>,
    label: MutableState<String?>,
    revealed: MutableState<String?>,
    editStart: MutableState<Long?>,
    confettiKey: MutableIntState,
    confettiPlaying: MutableState<Boolean?>,
    showingSaveError: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only one primary button exists at a time, and isRevealed decides which action it
        // performs.
        if (isRevealed) {
            // Done hands finish the saved decision, the newly reached milestones and the reward
            // state, together with appModel and onDismiss.
            PrimaryFormButton(
                text = stringResource(Res.string.action_done),
                id = "done_after_diff",
                onClick = {
                    finish(savedDecision, newlyReachedMilestones, showingReward, appModel, onDismiss)
                },
            )
        } else {
            // The baseline and actual amounts may be null and are forwarded without any check
            // here, along with their notes and focus requesters, so showMySavings receives them
            // exactly as entered.
            PrimaryFormButton(
                text = stringResource(Res.string.form_show_my_savings),
                id = "show_my_savings",
                onClick = {
                    showMySavings(
                        baseline,
                        enterReadyNote,
                        actual,
                        enterActualNote,
                        note,
                        baselineFocusRequester,
                        actualFocusRequester,
                        focusManager,
                        appModel,
                        plan,
                        onDismiss,
                        confettiPreference,
                        windowConfetti,
                        minorUnitDigits,
                        noDiffNote,
                        categoryKey,
                        selectedGoalId,
                        editing,
                        savedDecision,
                        label,
                        revealed,
                        editStart,
                        confettiKey,
                        confettiPlaying,
                        newlyReachedMilestones,
                        showingReward,
                        showingSaveError,
                    )
                },
            )
        }
        // The second action shows only while a plan is attached and the result is still hidden;
        // after reveal, Done is the only button.
        if (plan != null && !isRevealed) {
            // Plans made from a template offer editing the plan; others offer remind-me-later
            val templateId = plan.templateId
            // Both a template id and an onEditPlan callback are required, so a template plan with
            // no onEditPlan still gets remind-me-later.
            if (templateId != null && onEditPlan != null) {
                // tracked builds the click handler from the screen name "add_diff", the id
                // "edit_plan" and the body below.
                val tracked = tracked<Unit>(screenName = "add_diff", analyticsId = "edit_plan") {
                    // Focus is cleared before onEditPlan runs, so no text field in this form stays
                    // focused when the plan editor opens.
                    focusManager.clearFocus()
                    onEditPlan()
                }
                // The button fills the width and is at least 44 dp tall.
                TextButton(onClick = tracked, modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)) {
                }
            } else {
                // Receives the same appModel, plan and onDismiss as the form and fills the width.
                RemindMeLaterButton(
                    appModel,
                    plan,
                    onDismiss,
                    Modifier.fillMaxWidth(),
                    true,
                )
            }
        }
    }
}

// Category picker; a locked tap opens the unlock flow for categories.
@Composable
private fun categoryAndUnlockSection(
    appModel: AppModel,
    focusManager: FocusManager,
    onUnlock: (UpgradeReason) -> Unit,
    categoryKey: MutableState<String>,
    textFieldFocused: MutableState<Boolean>,
) {
    // allowsCategories from appModel.capabilities decides whether picking is allowed; a locked tap
    // calls openUnlock with UpgradeReason.CATEGORY, and focus changes are written into
    // textFieldFocused for the caller.
    FormCategorySection(
        allowed = appModel.capabilities.allowsCategories,
        selectedKey = categoryKey.value,
        onKeyChange = { categoryKey.value = it },
        segment = "add_diff",
        onLockedTap = { openUnlock(focusManager, onUnlock, UpgradeReason.CATEGORY) },
        onTextFieldFocused = { textFieldFocused.value = it },
    )
}
