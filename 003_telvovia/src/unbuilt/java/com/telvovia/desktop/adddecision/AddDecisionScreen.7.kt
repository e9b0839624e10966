/*
 * Composable building blocks for the add-decision form: a goal picker, a details section, the
 * baseline and actual amount inputs, and the reward screen shown once a decision is saved. None of
 * them owns state. Each receives MutableState holders from its caller and reads or writes them
 * through small accessor functions such as selectedGoalId, goalSelected and planMoreAsked, so the
 * sections share the caller's form state. Upgrade prompts all go through openUnlock with the focus
 * manager and an UpgradeReason.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.add_details
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.support.AppModel
import com.telvovia.domain.Decision
import com.telvovia.domain.Plan
import org.jetbrains.compose.resources.stringResource

/**
 * Handed to FormGoalSection as newGoalFocusKey; because it is a file-level constant, every
 * composition passes the same key.
 */
private val ADD_DECISION_GOAL_SECTION_FOCUS_KEY = "add_diff"

/**
 * Goal picker section of the add-decision form.
 */
@Composable
private fun addDecisionGoalSection(
    appModel: AppModel,
    focusManager: FocusManager,
    onUnlock: (UpgradeReason) -> Unit,
    selectedGoalIdDelegate: MutableState<String?>,
) {
    // Remembered so FormGoalSection sees stable callbacks across recompositions.
    val selectedGoalId = selectedGoalId(selectedGoalIdDelegate)
    // Keyless remember means the lambda built on first composition, and the delegate it captured,
    // is reused for the life of this call site.
    val onGoalSelected: (String) -> Unit = remember { { id -> goalSelected(selectedGoalIdDelegate, id) } }
    // Keyed on focusManager and onUnlock, so a fresh callback is built whenever either changes; it
    // always reports UpgradeReason.SECOND_GOAL.
    val onNewGoalCapExceeded: () -> Unit = remember(focusManager, onUnlock) {
        { openUnlock(focusManager, onUnlock, UpgradeReason.SECOND_GOAL) }
    }

    FormGoalSection(
        appModel = appModel,
        selectedGoalId = selectedGoalId,
        onGoalSelected = onGoalSelected,
        newGoalFocusKey = ADD_DECISION_GOAL_SECTION_FOCUS_KEY,
        onNewGoalCapExceeded = onNewGoalCapExceeded,
    )
}

/**
 * Details section of the form, whose title click moves focus to the label field.
 */
@Composable
private fun addDecisionDetailsSection(
    labelFocusRequester: FocusRequester,
    plan: Plan?,
    labelDelegate: MutableState<String>,
    textFieldFocusedDelegate: MutableState<Boolean>,
) {
    // Clicking the section title moves focus to the label field.
    FormSection(
        title = stringResource(Res.string.add_details),
        onTitleClick = remember { { labelFocusRequester.requestFocus() } },
    ) {
        // The label text and the text-field-focused flag are written straight into the caller's
        // states, not copied.
        detailsContent(plan, labelFocusRequester, labelDelegate, textFieldFocusedDelegate)
    }
}

/**
 * Baseline and actual amount inputs, laid out against the available width.
 */
@Composable
private fun addDecisionBaselineAndActual(
    plan: Plan?,
    baselineFocusRequester: FocusRequester,
    actualFocusRequester: FocusRequester,
    baselineTextDelegate: MutableState<String>,
    actualTextDelegate: MutableState<String>,
) {
    // BoxWithConstraints exposes the available width to the row content.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // maxWidth comes from the BoxWithConstraints scope, so the inputs are laid out against the
        // width actually given to this box.
        baselineActualContent(
            plan = plan,
            baselineFocusRequester = baselineFocusRequester,
            actualFocusRequester = actualFocusRequester,
            baselineTextDelegate = baselineTextDelegate,
            actualTextDelegate = actualTextDelegate,
            parentMaxWidth = maxWidth,
        )
    }
}

/**
 * Reward screen shown after a decision has been saved. Done dismisses via [handleRewardDone];
 * a plan-more nudge is offered when the decision came from a plan and a pending-plan limit applies.
 */
@Composable
private fun addDecisionRewardScreen(
    decision: Decision,
    appModel: AppModel,
    onDismiss: () -> Unit,
    screenshotMilestones: List<MilestoneTimeline.Entry>?,
    plan: Plan?,
    focusManager: FocusManager,
    onUnlock: (UpgradeReason) -> Unit,
    savedDecisionDelegate: MutableState<Decision?>,
    newlyReachedMilestonesDelegate: MutableState<List<MilestoneTimeline.Entry>?>,
    planMoreAskedDelegate: MutableState<Boolean>,
) {
    // Not keyed on savedDecisionDelegate, so the delegate captured first keeps being used while
    // appModel and onDismiss stay the same.
    val onDone = remember(appModel, onDismiss) {
        { handleRewardDone(appModel, onDismiss, savedDecisionDelegate) }
    }
    // Milestones supplied for screenshots take precedence over the newly reached ones.
    val highestReachedMilestones = screenshotMilestones ?: newlyReachedMilestones(newlyReachedMilestonesDelegate)
    // Plan-more nudge: only for a decision saved from a plan, while a pending-plan limit
    // applies and the nudge hasn't been acted on yet. Fires [onUnlock] with [UpgradeReason.PLANNING].
    val showPlanMoreNudge = plan != null &&
        appModel.capabilities.pendingPlanLimit != null &&
        !planMoreAsked(planMoreAskedDelegate)
    val onPlanMore = remember(focusManager, onUnlock) {
        {
            // Setting the flag first makes showPlanMoreNudge false on the next recomposition, so
            // the nudge is shown at most once per flag state.
            setPlanMoreAsked(planMoreAskedDelegate, true)
            openUnlock(focusManager, onUnlock, UpgradeReason.PLANNING)
        }
    }
    // When saved from a plan, show the decision's label, falling back to the plan's label;
    // otherwise no plan source label.
    val planSourceLabel = if (plan != null) decision.label ?: plan.label else null
    // planOrgLabel example: with a plan and a null decision label it gets plan.label; with no plan
    // it gets null whatever the decision holds.
    RewardScreen(
        decision = decision,
        onDone = onDone,
        highestReachedMilestones = highestReachedMilestones,
        showPlanMoreNudge = showPlanMoreNudge,
        onPlanMore = onPlanMore,
        planOrgLabel = planSourceLabel,
    )
}

/**
 * Whether the result confetti has finished playing.
 */
private fun addDecisionResultConfettiDone(resultConfettiDoneDelegate: MutableState<Boolean>): Boolean {
    // Reading value inside a composition subscribes that composition to later writes.
    return resultConfettiDoneDelegate.value
}

/**
 * Public writer paired with the private reader above; any composition that read the value
 * recomposes after a write.
 */
fun setAddDecisionResultConfettiDone(resultConfettiDoneDelegate: MutableState<Boolean>, value: Boolean): Unit {
    resultConfettiDoneDelegate.value = value
}
