/*
 * Runs the add-a-diff form. All form state lives in remembered holders created here: the typed
 * text, label, category, goal, note, edit snapshot, saved decision and stage flags. These holders
 * go to AddDecisionScreenBody for drawing, and to showMySavings, finish, cancelEdit and
 * deleteSaved, which the keyboard handler also calls, so every path changes one shared set of
 * state. Effects prefill screenshot frames, keep the label tied to the category, adopt a plan's
 * fields and focus a first field. Delete and error dialogs are drawn on top of the form when their
 * flags are set.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.add_no_diff_headline
import com.telvovia.desktop.generated.resources.add_save_error
import com.telvovia.desktop.generated.resources.add_save_error_title
import com.telvovia.desktop.generated.resources.add_screenshot_sample_label
import com.telvovia.desktop.generated.resources.category_coffee
import com.telvovia.desktop.generated.resources.category_dining
import com.telvovia.desktop.generated.resources.category_entertainment
import com.telvovia.desktop.generated.resources.category_shopping
import com.telvovia.desktop.generated.resources.category_transportation
import com.telvovia.desktop.generated.resources.diff_delete_error
import com.telvovia.desktop.generated.resources.diff_delete_error_title
import com.telvovia.desktop.generated.resources.diff_delete_goal
import com.telvovia.desktop.generated.resources.form_enter_actual
import com.telvovia.desktop.generated.resources.form_enter_ready
import com.telvovia.desktop.generated.resources.ok
import com.telvovia.desktop.goals.LocalWindowConfetti
import com.telvovia.desktop.home.DeleteDiffDialog
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.milestones.MilestoneDiffing
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.ButtonTags
import com.telvovia.desktop.support.ConfettiOnSkipPreferenceStore
import com.telvovia.desktop.support.FeatureFlags
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.domain.ActualSource
import com.telvovia.domain.BaselineSource
import com.telvovia.domain.Decision
import com.telvovia.domain.GoalProgress
import com.telvovia.domain.Money
import com.telvovia.domain.Plan
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

/** Maximum width of the form column. */
private val FormColumnMaxWidth: Dp = 720.dp

/**
 * The add-a-diff screen. Choosing a category fills the label.
 */
@Composable
fun AddDecisionScreen(
    appModel: AppModel,
    onUnlock: (UpgradeReason) -> Unit,
    onDismiss: () -> Unit,
    plan: Plan? = null,
    onEditPlan: (() -> Unit)? = null,
    startLabel: String? = null,
    screenshotReward: Boolean = false,
    screenshotFilled: Boolean = false,
) {
    // Starts empty, so `baseline` below stays null until a positive amount is typed, unless a plan
    // supplies its planned cents.
    val baselineText = remember { mutableStateOf("") }
    // The actual always starts at 0.
    val actualText = remember { mutableStateOf("0") }
    // An edited plan brings its own label; otherwise the start label, else empty.
    val label = remember { mutableStateOf(plan?.label ?: startLabel ?: "") }
    // Null means no category is selected. The label effect below reacts to every change of this
    // value.
    val categoryKey = remember { mutableStateOf<String?>(plan?.categoryKey) }
    // Editing a plan presents its own goal, a fresh add the app's default goal.
    val selectedGoalId = remember {
        // Stays null when the plan has no goal and the app has no default goal.
        mutableStateOf(plan?.goalId ?: appModel.defaultGoalForNewDecisions?.id)
    }

    // Localized category names and their keys, index for index.
    val tileNames = listOf(
        stringResource(Res.string.category_coffee),
        stringResource(Res.string.category_dining),
        stringResource(Res.string.category_shopping),
        stringResource(Res.string.category_transportation),
        stringResource(Res.string.category_entertainment),
    )
    // Must stay in the same order as tileNames, because an index found in one list is used in the
    // other. For example, "dining" is index 1 and maps to the second localized name.
    val tileKeys = listOf("coffee", "dining", "shopping", "transportation", "entertainment")

    // Screenshot harness: fill the fields with sample values.
    val screenshotSampleLabel = stringResource(Res.string.add_screenshot_sample_label)
    // Keyed on the flag, so it runs on first composition and again whenever the flag changes. When
    // the flag is false it leaves the fields untouched.
    LaunchedEffect(screenshotFilled) {
        if (screenshotFilled) {
            baselineText.value = "14"
            actualText.value = "0"
            label.value = screenshotSampleLabel
            // With no goals at all, the current goal selection is kept.
            appModel.goals.firstOrNull()?.let { selectedGoalId.value = it.id }
        }
    }

    // Fresh add started from a category name: select that category.
    LaunchedEffect(Unit) {
        // Runs once. Matching uses the exact localized name, so a start label that differs in case
        // or spacing selects nothing. No category is chosen when capabilities disallow categories.
        if (plan == null && startLabel != null && appModel.capabilities.allowsCategories) {
            // indexOf gives -1 for no match, which takeIf turns into null, leaving the category
            // unset.
            tileNames.indexOf(startLabel).takeIf { it >= 0 }
                ?.let { categoryKey.value = tileKeys[it] }
        }
    }
    // Keep the label tied to the selected category: selecting a category fills its name;
    // deselecting clears a filled category name. Typed labels survive both.
    LaunchedEffect(categoryKey.value) {
        // A plan's label is set by the plan effect below, so category changes never overwrite it.
        if (plan != null) return@LaunchedEffect
        val tileIndex = tileKeys.indexOf(categoryKey.value)
        if (tileIndex >= 0) {
            // Example: with an empty label, selecting "dining" fills the dining name. Switching to
            // "coffee" replaces it, since the old label is a tile name. A typed "Lunch" is kept in
            // both cases.
            if (label.value.isEmpty() || label.value in tileNames) label.value = tileNames[tileIndex]
        } else if (label.value in tileNames) {
            // A null key also gives index -1, so deselecting lands here, and only a label that is
            // still a tile name is cleared.
            label.value = ""
        }
    }
    // `editStart` snapshots the fields when editing starts.
    val editing = remember { mutableStateOf(false) }
    // Typed as Any?, and handed to cancelEdit together with the field holders it snapshots.
    val editStart = remember { mutableStateOf<Any?>(null) }
    val confirmingDelete = remember { mutableStateOf(false) }
    val showingDeleteError = remember { mutableStateOf(false) }
    // The saved decision (null = not yet saved).
    val savedDecision = remember {
        mutableStateOf(
            // Screenshot harness: a pre-saved sample decision for the reward frame.
            if (screenshotReward) {
                // runCatching turns a failing Decision.create into null, and then no reward is
                // shown, because showingReward below needs a saved decision. The sample uses a
                // baseline of 1_450 cents and an actual of zero.
                runCatching {
                    Decision.create(
                        id = "screenshot", calendar = appModel.calendar,
                        label = screenshotSampleLabel,
                        baseline = Money(cents = 1_450),
                        actual = Money.zero, baselineSource = BaselineSource.USER_ESTIMATE,
                        actualSource = ActualSource.USER_ENTRY,
                    )
                }.getOrNull()
            } else null
        )
    }
    // Editing a plan takes over its label, category and goal.
    LaunchedEffect(plan?.label, plan?.categoryKey, plan?.goalId) {
        if (plan != null) {
            label.value = plan.label
            categoryKey.value = plan.categoryKey
            // A plan without a goal keeps the current selection instead of clearing it.
            selectedGoalId.value = plan.goalId ?: selectedGoalId.value
        }
    }
    // Only a screenshot reward frame with a created sample decision starts on the reward.
    // Otherwise the helpers that receive this holder set it.
    val showingReward = remember { mutableStateOf(screenshotReward && savedDecision.value != null) }
    val planMoreAsked = remember { mutableStateOf(false) }
    // Used as a flag: non-null means the diff has been revealed. isRevealed below combines it with
    // editing.
    val revealed = remember { mutableStateOf<Unit?>(null) }

    // The optional note on the decision.
    val note = remember { mutableStateOf<String?>(null) }

    // Starts empty and is filled by the helpers that receive it.
    val newlyReachedMilestones = remember { mutableStateOf(emptyList<Any>()) }

    // Screenshot harness: the milestones the pre-saved sample decision reaches.
    val decisionForMilestones =
        savedDecision.value?.takeIf { screenshotReward && FeatureFlags.milestonesEnabled }
    // Non-null only for a screenshot reward frame with milestones enabled. Otherwise no screenshot
    // milestones are computed.
    val screenshotMilestones = decisionForMilestones?.let { made ->
        remember(appModel.decisions) {
            // Compares the decisions before and after adding the sample, so only milestones newly
            // reached by the sample count. The result is recomputed when appModel.decisions
            // changes.
            MilestoneDiffing.newlyReached(
                appModel.decisions, appModel.decisions + made, MoneyFormatting.minorUnitDigits
            )
        }
    }

    val showingSaveError = remember { mutableStateOf(false) }
    val textFieldFocused = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // One requester per field.
    val baselineFocusRequester = remember { FocusRequester() }
    val actualFocusRequester = remember { FocusRequester() }
    val labelFocusRequester = remember { FocusRequester() }

    val minorUnitDigits = MoneyFormatting.minorUnitDigits

    // A plan brings its planned amount; otherwise the typed baseline counts only when positive.
    val baseline = remember(baselineText.value, minorUnitDigits, plan) {
        // With a plan, the typed baseline is ignored. A typed "0", a negative amount or unparsable
        // text all give null, so no baseline counts.
        if (plan != null) plan.plannedCents
        else Money.parsing(baselineText.value, minorUnitDigits, MoneyFormatting.groupingMark)
            ?.takeIf { it.cents > 0 }
    }
    // An empty actual counts as zero.
    val actual = remember(actualText.value, minorUnitDigits) {
        // Unlike the baseline, zero is accepted here. Non-empty text that fails to parse leaves
        // actual null.
        if (actualText.value.isEmpty()) Money.zero
        else Money.parsing(actualText.value, minorUnitDigits, MoneyFormatting.groupingMark)
    }
    val noDiffNote = stringResource(Res.string.add_no_diff_headline)
    val enterReadyNote = stringResource(Res.string.form_enter_ready)
    val enterActualNote = stringResource(Res.string.form_enter_actual)

    val confettiPreference = remember { ConfettiOnSkipPreferenceStore() }
    val confettiKey = remember { mutableIntStateOf(0) }
    val confettiPlaying = remember { mutableStateOf(false) }
    val windowConfetti = LocalWindowConfetti.current

    // Editing hides the reveal without clearing `revealed`, so the revealed stage returns as soon
    // as editing turns false again.
    val isRevealed = revealed.value != null && !editing.value

    // Keyboard: Escape cancels the edit or leaves the screen; Return shows the savings, or
    // finishes once the diff is revealed. Both are ignored while the reward shows, and Return
    // is left to a focused text field.
    BoxWithConstraints(Modifier.fillMaxSize().onPreviewKeyEvent { event ->
        val isStaged = isRevealed || showingReward.value
        // Only key-down is handled. Returning false lets other events reach the focused children,
        // which this preview handler sees keys before.
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        when (event.key) {
            Key.Escape -> {
                // While the diff is revealed or the reward shows, Escape returns false and passes
                // on unhandled.
                if (!isStaged) {
                    if (editing.value) { ButtonTags.record("add_diff", "cancel_edit_after_diff"); cancelEdit(focusManager, editStart, baselineText, actualText, label, categoryKey, selectedGoalId, note, editing); true }
                    else { ButtonTags.record("add_diff", "cancel"); onDismiss(); true }
                } else false
            }
            Key.Enter, Key.NumPadEnter -> {
                // Return goes to a focused text field, or is ignored during the reward, by
                // returning false here.
                if (!textFieldFocused.value && !showingReward.value) {
                    ButtonTags.record("add_diff", if (isRevealed) "done_after_diff" else "show_my_savings")
                    if (isRevealed) {
                        finish(savedDecision, newlyReachedMilestones, showingReward, appModel, onDismiss)
                    } else {
                        showMySavings(
                            baseline, enterReadyNote, actual, enterActualNote, note,
                            baselineFocusRequester, actualFocusRequester, focusManager, appModel, plan, onDismiss,
                            confettiPreference, windowConfetti, minorUnitDigits, noDiffNote, categoryKey,
                            selectedGoalId, editing, savedDecision, label, revealed, editStart,
                            confettiKey, confettiPlaying, newlyReachedMilestones, showingReward,
                            showingSaveError)
                    }
                    // Consumes Return on both the finish and the show-savings paths, so it does
                    // not reach any child.
                    true
                } else false
            }
            else -> false
        }
    }) {
        // Gets the same holders as the key handler, so clicks in the body and keys here drive the
        // same state.
        AddDecisionScreenBody(
            plan, confettiPreference, windowConfetti, showingReward, isRevealed, appModel,
            onDismiss, baseline, enterReadyNote, actual, enterActualNote, focusManager,
            minorUnitDigits, noDiffNote, onEditPlan, savedDecision, newlyReachedMilestones,
            note, baselineFocusRequester, actualFocusRequester, categoryKey, selectedGoalId,
            editing, label, revealed, editStart, confettiKey, confettiPlaying,
            showingSaveError, onUnlock, textFieldFocused, labelFocusRequester, baselineText,
            actualText, confirmingDelete, screenshotMilestones, planMoreAsked,
        )
    }

    // The flag alone shows nothing: the dialog needs a saved decision as well.
    if (confirmingDelete.value) savedDecision.value?.let { decision ->
        val goal = appModel.goalForDecision(decision.id)
        // Null when the decision has no goal. The goal text is then null too, and `?: Money.zero`
        // covers a goal with no credit.
        val credited = goal?.let { GoalProgress.creditedCents(it.id, decision.id, appModel.allocations) }
        DeleteDiffDialog(
            MoneyFormatting.string(decision.diffCents),
            goal?.let {
                stringResource(
                    Res.string.diff_delete_goal, it.name,
                    MoneyFormatting.string(credited ?: Money.zero)
                )
            },
            { confirmingDelete.value = false },
            { deleteSaved(appModel, onDismiss, savedDecision, confirmingDelete, revealed, showingDeleteError) },
            "add_diff",
        )
    }

    // deleteSaved receives this holder, and it is cleared again by either dismiss or OK.
    if (showingDeleteError.value) AlertDialog(
        onDismissRequest = { showingDeleteError.value = false },
        confirmButton = {
            TextButton(onClick = { showingDeleteError.value = false }) { Text(stringResource(Res.string.ok)) }
        },
        title = { Text(stringResource(Res.string.diff_delete_error_title)) },
        text = { Text(stringResource(Res.string.diff_delete_error)) },
        containerColor = Theme.surface,
    )

    // A failed save is reported, not silently dropped.
    if (showingSaveError.value) AlertDialog(
        onDismissRequest = { showingSaveError.value = false },
        confirmButton = {
            TextButton(onClick = { showingSaveError.value = false }) { Text(stringResource(Res.string.ok)) }
        },
        title = { Text(stringResource(Res.string.add_save_error_title)) },
        text = { Text(stringResource(Res.string.add_save_error)) },
        containerColor = Theme.surface,
    )

    // Focus the first field shortly after the screen opens: the actual when editing a plan,
    // otherwise the baseline.
    LaunchedEffect(Unit) {
        // Waits 150 ms, then checks the reward and screenshot flags as they stand at that time
        // before focusing.
        delay(150L)
        if (!showingReward.value && !screenshotFilled) {
            // Any exception from requestFocus, such as one thrown by a requester not yet attached
            // to a field, is swallowed, and then no field gets focus.
            runCatching {
                (if (plan != null) actualFocusRequester else baselineFocusRequester).requestFocus()
            }
        }
    }
}
