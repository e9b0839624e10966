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

import java.time.Instant
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.checkin_edit_plan
import com.telvovia.desktop.generated.resources.action_delete
import com.telvovia.desktop.generated.resources.action_done
import com.telvovia.desktop.generated.resources.add_details
import com.telvovia.desktop.generated.resources.add_no_diff_headline
import com.telvovia.desktop.generated.resources.add_save_error
import com.telvovia.desktop.generated.resources.add_save_error_title
import com.telvovia.desktop.generated.resources.add_screenshot_sample_label
import com.telvovia.desktop.generated.resources.category_coffee
import com.telvovia.desktop.generated.resources.category_dining
import com.telvovia.desktop.generated.resources.category_entertainment
import com.telvovia.desktop.generated.resources.category_shopping
import com.telvovia.desktop.generated.resources.category_transportation
import com.telvovia.desktop.generated.resources.diff_after_edit
import com.telvovia.desktop.generated.resources.diff_delete_error
import com.telvovia.desktop.generated.resources.diff_delete_error_title
import com.telvovia.desktop.generated.resources.diff_delete_goal
import com.telvovia.desktop.generated.resources.form_enter_actual
import com.telvovia.desktop.generated.resources.form_enter_ready
import com.telvovia.desktop.generated.resources.form_show_my_savings
import com.telvovia.desktop.generated.resources.ok
import com.telvovia.desktop.goals.LocalWindowConfetti
import com.telvovia.desktop.goals.WindowConfetti
import com.telvovia.desktop.home.DeleteDiffDialog
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.milestones.MilestoneDiffing
import com.telvovia.desktop.plans.RemindMeLaterButton
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.ButtonTags
import com.telvovia.desktop.support.ConfettiOnSkipPreferenceStore
import com.telvovia.desktop.support.FeatureFlags
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.RatingAsk
import com.telvovia.desktop.support.Stats
import com.telvovia.desktop.support.tracked
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.domain.ActualSource
import com.telvovia.domain.BaselineSource
import com.telvovia.domain.Decision
import com.telvovia.domain.DecisionConstructionError
import com.telvovia.domain.GoalProgress
import com.telvovia.domain.MilestoneTimeline
import com.telvovia.domain.Money
import com.telvovia.domain.Plan
import java.io.IOException
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

/** Maximum width of the form column. */
internal val FormColumnMaxWidth: Dp = 720.dp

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
    // Handed to cancelEdit together with the field holders it snapshots.
    val editStart = remember { mutableStateOf<EditStart?>(null) }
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
                        label = screenshotSampleLabel, categoryKey = null,
                        occurredAt = Instant.now(),
                        baselineCents = Money(cents = 1_450),
                        actualCents = Money.zero, baselineSource = BaselineSource.USER_ESTIMATE,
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
    val revealed = remember { mutableStateOf<Money?>(null) }

    // The optional note on the decision.
    val note = remember { mutableStateOf<String?>(null) }

    // Starts empty and is filled by the helpers that receive it.
    val newlyReachedMilestones = remember { mutableStateOf(emptyList<MilestoneTimeline.Entry>()) }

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
        FormCompactProvider { AddDecisionScreenBody(
            plan, confettiPreference, windowConfetti, showingReward, isRevealed, appModel,
            onDismiss, baseline, enterReadyNote, actual, enterActualNote, focusManager,
            minorUnitDigits, noDiffNote, onEditPlan, savedDecision, newlyReachedMilestones,
            note, baselineFocusRequester, actualFocusRequester, categoryKey, selectedGoalId,
            editing, label, revealed, editStart, confettiKey, confettiPlaying,
            showingSaveError, onUnlock, textFieldFocused, labelFocusRequester, baselineText,
            actualText, confirmingDelete, screenshotMilestones, planMoreAsked,
        ) }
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

/*
 * Composable pieces of the add-decision form: a full-width accent submit button, and boxes that
 * either show a plan's fixed label and planned amount or offer editable fields. The editable
 * fields are bound to MutableState holders owned by the caller, and edits flow back by assigning
 * to those states. Focus requesters are passed down from the caller so fields can be focused or
 * chained. A focus handler keeps "0" as the shown actual amount whenever that field is left empty.
 */
@Composable
internal fun PrimaryFormButton(
    text: String,
    id: String,
    enabled: Boolean = true,
    area: String = "add_diff",
    onClick: () -> Unit,
) {
    // The button runs the handler returned by tracked for this area and id, not onClick directly;
    // area defaults to "add_diff".
    val actualOnClick = tracked(area, id, onClick = onClick)
    Button(
        onClick = actualOnClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = Theme.accent,
            contentColor = Theme.onAccent,
        ),
    ) {
        Text(
            text = text,
            fontSize = 14.sp,
            color = Theme.onAccent,
        )
    }
}

// Shows the anchored plan's label read-only, or an editable label field when there is no plan.
@Composable
private fun PlanLabelContent(
    plan: Plan?,
    labelFocusRequester: FocusRequester,
    labelState: MutableState<String>,
    textFieldFocusedState: MutableState<Boolean>,
) {
    if (plan != null) {
        FormBox {
            Text(
                text = plan.label,
                color = Theme.ink,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
    } else {
        LabelField(
            labelState.value,
            remember { { value: String -> labelState.value = value } },
            remember { { focused: Boolean -> textFieldFocusedState.value = focused } },
            labelFocusRequester,
        )
    }
}

@Composable
private fun PlannedAmountBox(plan: Plan) {
    // The planned amount is stored in cents and shown only through MoneyFormatting, so this box
    // never edits it.
    FormBox(minHeight = 44.dp) {
        Text(
            text = MoneyFormatting.string(plan.plannedCents),
            color = Theme.ink,
            fontSize = 24.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun BaselineAmountBox(
    baselineFocusRequester: FocusRequester,
    actualFocusRequester: FocusRequester,
    baselineTextState: MutableState<String>,
) {
    // Both requesters go to FormAmountBox in this order, baseline first and then actual.
    FormAmountBox(
        baselineTextState.value,
        remember { { value: String -> baselineTextState.value = value } },
        baselineFocusRequester,
        actualFocusRequester,
    )
}

// Clears the placeholder "0" while the actual amount is being edited and restores it when left empty.
private fun onActualTextFocusChanged(actualTextState: MutableState<String>, focused: Boolean) {
    // Focusing a field holding "0" clears it to "", and leaving it with "" sets it back to "0";
    // any other text, such as "12", is left as it is.
    if (focused && actualTextState.value == "0") {
        actualTextState.value = ""
    }
    if (!focused && actualTextState.value.isEmpty()) {
        actualTextState.value = "0"
    }
}

/*
 * Arranges the baseline and actual input fields to suit the available width, passing the same
 * plan, focus requesters and text states to both layouts so the field content and its focus wiring
 * stay the same whichever layout is chosen.
 */
// Lays out the two decision fields: side by side in a row when the available width allows it,
// otherwise stacked in a column.
@Composable
private fun BoxWithConstraintsScope.DecisionFieldsLayout(
    plan: Plan?,
    baselineFocusRequester: FocusRequester,
    actualFocusRequester: FocusRequester,
    baselineText: MutableState<String>,
    actualText: MutableState<String>,
) {
    // The test is inclusive: a width of exactly 330dp still gets two columns, while 329dp falls
    // back to stacking.
    val twoColumns = maxWidth >= 330.dp
    if (twoColumns) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Equal weights split what remains after the 8dp gap, so at 330dp each field gets
            // 161dp.
            Box(Modifier.weight(1f)) {
                // The first field receives the actual field's focus requester as well as its own,
                // the same one the second field gets.
                firstFieldContent(plan, baselineFocusRequester, actualFocusRequester, baselineText)
            }
            Box(Modifier.weight(1f)) {
                secondFieldContent(actualFocusRequester, actualText)
            }
        }
    } else {
        // Stacked fields are spaced by the shared form gap rather than the fixed 8dp used between
        // columns.
        Column(verticalArrangement = Arrangement.spacedBy(FormRhythm.sectionGap), horizontalAlignment = Alignment.Start) {
            firstFieldContent(plan, baselineFocusRequester, actualFocusRequester, baselineText)
            secondFieldContent(actualFocusRequester, actualText)
        }
    }
}

/*
 * Two private composables draw the Delete and Edit text buttons, each a Box with at least a 48 by
 * 44 dp tap area whose click goes through trackedClickable with the "add_diff" label and its own
 * action name. Neither keeps state of its own: every MutableState belongs to the caller and is
 * changed in place. Delete only raises the shared confirmingDelete flag, and Edit hands all form
 * states to beginEdit.
 */
// The first amount: a plan's planned amount, fixed, or else the typed baseline.
@Composable
private fun firstFieldContent(
    plan: Plan?,
    baselineFocusRequester: FocusRequester,
    actualFocusRequester: FocusRequester,
    baselineText: MutableState<String>,
) {
    if (plan != null) PlannedAmountBox(plan) else BaselineAmountBox(baselineFocusRequester, actualFocusRequester, baselineText)
}

// The actual amount, whose "0" clears while it is focused.
@Composable
private fun secondFieldContent(actualFocusRequester: FocusRequester, actualText: MutableState<String>) {
    FormAmountBox(
        actualText.value,
        { actualText.value = it },
        actualFocusRequester,
        onFocusChanged = { onActualTextFocusChanged(actualText, it) },
    )
}

/** The red of the delete action. */
@Composable
private fun deleteRed(): Color = if (isSystemInDarkTheme()) Color(0xFFFF8A80) else Color(0xFFB3261F)

@Composable
internal fun DeleteAction(
    focusManager: FocusManager,
    confirmingDelete: MutableState<Boolean>,
) {
    // CenterStart keeps the label against the start edge of the widened tap area.
    Box(
        modifier = Modifier
            // Minimum size for the clickable area.
            .defaultMinSize(minWidth = 48.dp, minHeight = 44.dp)
            .trackedClickable("add_diff", "delete_after_diff", role = Role.Button) {
                focusManager.clearFocus()
                // Only the flag is set here; nothing is deleted by this click.
                confirmingDelete.value = true
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            stringResource(Res.string.action_delete),
            modifier = Modifier.padding(horizontal = 4.dp),
            color = deleteRed(),
            fontSize = 16.sp,
        )
    }
}

@Composable
internal fun EditAction(
    baselineText: MutableState<String>,
    actualText: MutableState<String>,
    label: MutableState<String>,
    categoryKey: MutableState<String?>,
    selectedGoalId: MutableState<String?>,
    editStart: MutableState<EditStart?>,
    note: MutableState<String?>,
    editing: MutableState<Boolean>,
) {
    // CenterEnd keeps the label against the end edge of the widened tap area.
    Box(
        modifier = Modifier
            // Minimum size for the clickable area.
            .defaultMinSize(minWidth = 48.dp, minHeight = 44.dp)
            .trackedClickable("add_diff", "edit_after_diff", role = Role.Button) {
                // The arguments must follow beginEdit's parameter order, because several states
                // share a type and two swapped String states would still compile.
                beginEdit(
                    baselineText, actualText, label, categoryKey, selectedGoalId,
                    editStart, note, editing,
                )
            },
        contentAlignment = Alignment.CenterEnd,
    ) {
        Text(
            stringResource(Res.string.diff_after_edit),
            modifier = Modifier.padding(horizontal = 4.dp),
            color = Theme.accent,
            fontSize = 16.sp,
        )
    }
}

/*
 * Builds pieces of the add-decision form. The two-pane content stacks the details, amounts and
 * goal blocks in a column and adds a centered recurrence line when one exists. The whole column
 * runs through a caller-supplied `frozen` wrapper, which can be RevealOverlay, so a revealed state
 * can block clicks.
 */
/**
 * Takes in every pointer event so the fields underneath cannot be clicked.
 */
private val FrozenPointerHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        // The loop never returns on its own. It suspends on each event until the pointerInput
        // coroutine is cancelled.
        while (true) {
            awaitPointerEvent()
        }
    }
}

/**
 * Draws the body and, while revealed, covers it with a layer that blocks pointer input.
 */
@Composable
internal fun FrozenFields(
    isRevealed: Boolean,
    body: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        body()
        // When isRevealed turns false, the cover leaves composition, its handler is cancelled, and
        // input reaches the body again.
        if (isRevealed) {
            // matchParentSize sizes the cover to the body without changing the Box's size. The
            // Unit key keeps the same handler across recompositions.
            Box(modifier = Modifier.matchParentSize().pointerInput(Unit, FrozenPointerHandler))
        }
    }
}

@Composable
private fun CategorySection(categoryBlock: @Composable () -> Unit) {
    categoryBlock()
}

@Composable
internal fun ColumnScope.WideLeftPane(
    frozen: @Composable (@Composable () -> Unit) -> Unit,
    detailsBlock: @Composable () -> Unit,
    amountsBlock: @Composable () -> Unit,
    goalBlock: @Composable () -> Unit,
    plan: Plan?,
    appModel: AppModel,
) {
    frozen {
        // sectionGap spaces the three blocks and the optional recurrence text evenly.
        Column(verticalArrangement = Arrangement.spacedBy(FormRhythm.sectionGap)) {
            detailsBlock()
            amountsBlock()
            goalBlock()

            // A null plan, a null template or a null recurrence skips the text entirely.
            plan?.let(appModel::template)?.recurrence?.let { rule ->
                Text(
                    RecurrenceWords.detail(rule),
                    Modifier.fillMaxWidth(),
                    color = Theme.inkSoft,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/*
 * Builds the action buttons and the category picker of a form for recording a decision. The action
 * column switches on isRevealed. While the result is hidden, a primary button passes every form
 * value and state holder to showMySavings. Once it is shown, a Done button calls finish instead.
 * While the result is hidden and a plan is attached, a second action appears below: edit plan or
 * remind me later. The category section writes the picked key and the text-field focus into state
 * owned by the caller, and sends locked taps to openUnlock.
 */
/**
 * Draws the buttons under the form but holds no state of its own. Every MutableState and
 * MutableIntState comes from the caller and is passed unchanged to showMySavings or finish, so
 * whatever those functions change is visible to the caller's composition.
 */
@Composable
internal fun FormButtons(
    isRevealed: Boolean,
    appModel: AppModel,
    onDismiss: () -> Unit,
    baseline: Money?,
    enterReadyNote: String,
    actual: Money?,
    enterActualNote: String,
    focusManager: FocusManager,
    plan: Plan?,
    confettiPreference: ConfettiOnSkipPreferenceStore,
    windowConfetti: WindowConfetti?,
    minorUnitDigits: Int,
    noDiffNote: String,
    onEditPlan: (() -> Unit)?,
    savedDecision: MutableState<Decision?>,
    newlyReachedMilestones: MutableState<List<MilestoneTimeline.Entry>>,
    showingReward: MutableState<Boolean>,
    note: MutableState<String?>,
    baselineFocusRequester: FocusRequester,
    actualFocusRequester: FocusRequester,
    categoryKey: MutableState<String?>,
    selectedGoalId: MutableState<String?>,
    editing: MutableState<Boolean>,
    label: MutableState<String>,
    revealed: MutableState<Money?>,
    editStart: MutableState<EditStart?>,
    confettiKey: MutableIntState,
    confettiPlaying: MutableState<Boolean>,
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
                val onEditPlanClick = tracked("add_diff", "edit_plan") {
                    // Focus is cleared before onEditPlan runs, so no text field in this form stays
                    // focused when the plan editor opens.
                    focusManager.clearFocus()
                    onEditPlan()
                }
                // The button fills the width and is at least 44 dp tall.
                TextButton(onClick = onEditPlanClick, modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)) {
                    Text(stringResource(Res.string.checkin_edit_plan), color = Theme.accent, fontSize = 16.sp)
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
internal fun CategoryBlock(
    appModel: AppModel,
    focusManager: FocusManager,
    onUnlock: (UpgradeReason) -> Unit,
    categoryKey: MutableState<String?>,
    textFieldFocused: MutableState<Boolean>,
) {
    // allowsCategories from appModel.capabilities decides whether picking is allowed; a locked tap
    // calls openUnlock with UpgradeReason.CATEGORY, and focus changes are written into
    // textFieldFocused for the caller.
    FormCategorySection(
        allowed = appModel.capabilities.allowsCategories,
        selection = categoryKey.value,
        onSelect = { categoryKey.value = it },
        trackArea = "add_diff",
        onLockedTap = { openUnlock(focusManager, onUnlock, UpgradeReason.CATEGORY) },
        onTextFocusChanged = { textFieldFocused.value = it },
    )
}

/*
 * Composable building blocks for the add-decision form: a goal picker, a details section, the
 * baseline and actual amount inputs, and the reward screen shown once a decision is saved. None of
 * them owns state. Each receives MutableState holders from its caller and reads or writes them
 * through small accessor functions such as selectedGoalId, goalSelected and planMoreAsked, so the
 * sections share the caller's form state. Upgrade prompts all go through openUnlock with the focus
 * manager and an UpgradeReason.
 */
private fun selectedGoalId(state: MutableState<String?>): String? = state.value

private fun goalSelected(state: MutableState<String?>, id: String?) {
    state.value = id
}

private fun newlyReachedMilestones(state: MutableState<List<MilestoneTimeline.Entry>>) = state.value

private fun planMoreAsked(state: MutableState<Boolean>): Boolean = state.value

private fun setPlanMoreAsked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Handed to FormGoalSection as trackArea; because it is a file-level constant, every
 * composition passes the same area.
 */
private val GOAL_SECTION_TRACK_AREA = "add_diff"

/**
 * Goal picker section of the add-decision form.
 */
@Composable
internal fun GoalBlock(
    appModel: AppModel,
    focusManager: FocusManager,
    onUnlock: (UpgradeReason) -> Unit,
    selectedGoalIdState: MutableState<String?>,
) {
    // Remembered so FormGoalSection sees stable callbacks across recompositions.
    val selectedGoalId = selectedGoalId(selectedGoalIdState)
    // Keyless remember means the lambda built on first composition, and the state it captured,
    // is reused for the life of this call site.
    val onGoalSelected: (String?) -> Unit = remember { { id -> goalSelected(selectedGoalIdState, id) } }
    // Keyed on focusManager and onUnlock, so a fresh callback is built whenever either changes; it
    // always reports UpgradeReason.SECOND_GOAL.
    val onNewGoalCapExceeded: () -> Unit = remember(focusManager, onUnlock) {
        { openUnlock(focusManager, onUnlock, UpgradeReason.SECOND_GOAL) }
    }

    FormGoalSection(
        appModel = appModel,
        goalId = selectedGoalId,
        onPick = onGoalSelected,
        trackArea = GOAL_SECTION_TRACK_AREA,
        onLockedTap = onNewGoalCapExceeded,
    )
}

/**
 * Details section of the form, whose title click moves focus to the label field.
 */
@Composable
internal fun DetailsBlock(
    labelFocusRequester: FocusRequester,
    plan: Plan?,
    labelState: MutableState<String>,
    textFieldFocusedState: MutableState<Boolean>,
) {
    // Clicking the section title moves focus to the label field.
    FormSection(
        title = stringResource(Res.string.add_details),
        onTitleClick = remember { { labelFocusRequester.requestFocus() } },
    ) {
        // The label text and the text-field-focused flag are written straight into the caller's
        // states, not copied.
        PlanLabelContent(plan, labelFocusRequester, labelState, textFieldFocusedState)
    }
}

/**
 * Baseline and actual amount inputs, laid out against the available width.
 */
@Composable
internal fun AmountsBlock(
    plan: Plan?,
    baselineFocusRequester: FocusRequester,
    actualFocusRequester: FocusRequester,
    baselineTextState: MutableState<String>,
    actualTextState: MutableState<String>,
) {
    // BoxWithConstraints exposes the available width to the row content.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // maxWidth comes from the BoxWithConstraints scope, so the inputs are laid out against the
        // width actually given to this box.
        DecisionFieldsLayout(
            plan = plan,
            baselineFocusRequester = baselineFocusRequester,
            actualFocusRequester = actualFocusRequester,
            baselineText = baselineTextState,
            actualText = actualTextState,
        )
    }
}

/**
 * Reward screen shown after a decision has been saved. Done dismisses via [handleRewardDone];
 * a plan-more nudge is offered when the decision came from a plan and a pending-plan limit applies.
 */
@Composable
internal fun RewardOverlay(
    decision: Decision,
    appModel: AppModel,
    onDismiss: () -> Unit,
    screenshotMilestones: List<MilestoneTimeline.Entry>?,
    plan: Plan?,
    focusManager: FocusManager,
    onUnlock: (UpgradeReason) -> Unit,
    savedDecisionState: MutableState<Decision?>,
    newlyReachedMilestonesState: MutableState<List<MilestoneTimeline.Entry>>,
    planMoreAskedState: MutableState<Boolean>,
) {
    // Not keyed on savedDecisionState, so the state captured first keeps being used while
    // appModel and onDismiss stay the same.
    val onDone = remember(appModel, onDismiss) {
        { handleRewardDone(appModel, onDismiss, savedDecisionState) }
    }
    // Milestones supplied for screenshots take precedence over the newly reached ones.
    val shownMilestones = screenshotMilestones ?: newlyReachedMilestones(newlyReachedMilestonesState)
    // Plan-more nudge: only for a decision saved from a plan, while a pending-plan limit
    // applies and the nudge hasn't been acted on yet. Fires [onUnlock] with [UpgradeReason.PLANNING].
    val showPlanMoreNudge = plan != null &&
        appModel.capabilities.pendingPlanLimit != null &&
        !planMoreAsked(planMoreAskedState)
    val onPlanMore = remember(focusManager, onUnlock) {
        {
            // Setting the flag first makes showPlanMoreNudge false on the next recomposition, so
            // the nudge is shown at most once per flag state.
            setPlanMoreAsked(planMoreAskedState, true)
            openUnlock(focusManager, onUnlock, UpgradeReason.PLANNING)
        }
    }
    // When saved from a plan, show the decision's label, falling back to the plan's label;
    // otherwise no plan source label.
    val planSourceLabel = if (plan != null) decision.label ?: plan.label else null
    // checkInName example: with a plan and a null decision label it gets plan.label; with no plan
    // it gets null whatever the decision holds.
    RewardScreen(
        decision = decision,
        onDone = onDone,
        newlyReachedMilestones = shownMilestones,
        askToPlanMore = showPlanMoreNudge,
        onPlanMore = onPlanMore,
        checkInName = planSourceLabel,
    )
}

/**
 * Whether the result confetti has finished playing.
 */
private fun addDecisionResultConfettiDone(resultConfettiDoneState: MutableState<Boolean>): Boolean {
    // Reading value inside a composition subscribes that composition to later writes.
    return resultConfettiDoneState.value
}

/**
 * Public writer paired with the private reader above; any composition that read the value
 * recomposes after a write.
 */
fun setAddDecisionResultConfettiDone(resultConfettiDoneState: MutableState<Boolean>, value: Boolean): Unit {
    resultConfettiDoneState.value = value
}

/*
 * Turns the add-decision form's amounts into a saved decision and drives the screen's feedback by
 * writing into Compose state holders that the caller owns. Based on plan, editing and
 * savedDecision, performSave takes one of three paths through AppModel: it answers a plan, updates
 * an edited record, or logs a new decision. After a save it records stats and can diff milestones
 * between the decision lists from before and after the save. It then shows either the reward view
 * or the revealed diff, with optional confetti.
 */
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
    categoryKey: MutableState<String?>,
    selectedGoalId: MutableState<String?>,
    editing: MutableState<Boolean>,
    savedDecision: MutableState<Decision?>,
    label: MutableState<String>,
    revealed: MutableState<Money?>,
    editStart: MutableState<EditStart?>,
    confettiKey: MutableIntState,
    confettiPlaying: MutableState<Boolean>,
    newlyReachedMilestones: MutableState<List<MilestoneTimeline.Entry>>,
    showingReward: MutableState<Boolean>,
    note: MutableState<String?>,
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
                            occurredAt = prior.occurredAt,
                            goalId = selectedGoalId.value,
                            categoryKey = categoryKey.value,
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
                    categoryKey = categoryKey.value,
                    goalId = selectedGoalId.value,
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
                    before = decisionsBeforeSave,
                    after = appModel.decisions,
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

/*
 * Helpers for the add-decision form that read and change Compose state objects the caller owns, so
 * each call's effect shows on the next recomposition. A save passes through showMySavings, which
 * checks both amounts before handing off to performSave. Editing is a pair: beginEdit stores a
 * snapshot and cancelEdit puts it back. Leaving goes through finish, which can show the reward
 * screen once before handleRewardDone offers the rating ask and dismisses. Deleting and unlocking
 * clear the dialog or focus state before they act.
 */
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
    plan: Plan?,
    onDismiss: () -> Unit,
    confettiPreference: ConfettiOnSkipPreferenceStore,
    windowConfetti: WindowConfetti?,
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
        categoryKey = categoryKeyState,
        selectedGoalId = selectedGoalIdState,
        editing = editingState,
        savedDecision = savedDecisionState,
        label = labelState,
        revealed = revealedState,
        editStart = editStartState,
        confettiKey = confettiKeyState,
        confettiPlaying = confettiPlayingState,
        newlyReachedMilestones = newlyReachedMilestonesState,
        showingReward = showingRewardState,
        note = noteState,
        showingSaveError = showingSaveErrorState,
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

internal fun cancelEdit(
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
