/*
 * Lays out the add-decision pane body inside a column: the category block, an optional note, the
 * revealed amount stamp, then a row of caller-supplied buttons beside a cancel button. The note,
 * revealed amount and edit flag are read from shared MutableStates, so whoever owns those states
 * changes what this pane shows.
 */
package com.telvovia.desktop.adddecision

import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.domain.MilestoneTimeline
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.tray_log_a_diff
import com.telvovia.desktop.goals.GoalConfetti
import com.telvovia.desktop.goals.WindowConfetti
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.ConfettiOnSkipPreferenceStore
import com.telvovia.desktop.support.LocalWideShell
import com.telvovia.desktop.support.TwoPaneRow
import com.telvovia.desktop.support.readingWidth
import com.telvovia.desktop.support.tracked
import com.telvovia.desktop.support.wideContentMax
import com.telvovia.desktop.support.wideContentWidth
import com.telvovia.domain.Decision
import com.telvovia.domain.Money
import com.telvovia.domain.Plan
import org.jetbrains.compose.resources.stringResource

// Content of the two-pane row on the add-decision screen: the frozen category block,
// the note, the revealed amount stamp, the action buttons and the outlined cancel button.
@Composable
internal fun ColumnScope.WideRightPane(
    frozen: @Composable (@Composable () -> Unit) -> Unit,
    categoryBlock: @Composable () -> Unit,
    noteState: MutableState<String?>,
    revealedState: MutableState<Money?>,
    isRevealed: Boolean,
    onDismiss: () -> Unit,
    buttons: @Composable () -> Unit,
    editingState: MutableState<Boolean>,
) {
    // Delegated reads happen during composition, so any write to these three states recomposes
    // this content.
    val note by noteState
    val revealed by revealedState
    val editing by editingState
    // The category block is handed to the caller's frozen wrapper, which decides how and whether
    // it is drawn.
    frozen { categoryBlock() }
    // A local copy is needed because a delegated property cannot be smart-cast; a null note drops
    // the text entirely.
    val text: String? = note
    if (text != null) Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = Theme.inkSoft,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
    // The amount is passed on every composition, whether or not isRevealed is set.
    DiffStamp(revealed)
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
        // With cancel shown, both weight(1f) children split the row evenly; without it, the
        // buttons box is the only weighted child and takes the full width.
        Box(modifier = Modifier.weight(1f)) { buttons() }
        // The cancel button is offered only before the diff is revealed and outside edit mode.
        if (!isRevealed && !editing) {
            // The cancel click goes through tracked with the labels "add_diff" and "cancel" around
            // onDismiss.
            OutlinedButton(
                onClick = tracked("add_diff", "cancel") { onDismiss() },
                border = BorderStroke(1.5.dp, Theme.accent),
                modifier = Modifier.weight(1f).heightIn(min = 46.dp),
            ) {
                Text("Cancel", style = MaterialTheme.typography.titleMedium, color = Theme.accent)
            }
        }
    }
}

/*
 * Lays out the form for logging a decision. It picks a wide two-pane layout or a narrow single
 * column, builds the category, goal, details and amounts blocks once as composable lambdas, and
 * places them in whichever layout applies. The top bar changes with state: revealed with no plan,
 * editing, wide, or plain. All state arrives as MutableState holders owned by the caller, so the
 * form, its buttons and the reward overlay all read and write the same values. Once a decision is
 * saved and showingReward turns true, the form leaves composition and a reward overlay with
 * optional confetti replaces it.
 */
/**
 * The BoxWithConstraintsScope receiver supplies maxWidth for the layout choice. Every MutableState
 * parameter is written through from here or from the child composables, so the caller must keep
 * them remembered across recompositions.
 */
@Composable
internal fun BoxWithConstraintsScope.AddDecisionScreenBody(
    plan: Plan?,
    confettiPreference: ConfettiOnSkipPreferenceStore,
    windowConfetti: WindowConfetti?,
    showingReward: MutableState<Boolean>,
    isRevealed: Boolean,
    appModel: AppModel,
    onDismiss: () -> Unit,
    baseline: Money?,
    enterReadyNote: String,
    actual: Money?,
    enterActualNote: String,
    focusManager: FocusManager,
    minorUnitDigits: Int,
    noDiffNote: String,
    onEditPlan: (() -> Unit)?,
    savedDecision: MutableState<Decision?>,
    newlyReachedMilestones: MutableState<List<MilestoneTimeline.Entry>>,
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
    onUnlock: (UpgradeReason) -> Unit,
    textFieldFocused: MutableState<Boolean>,
    labelFocusRequester: FocusRequester,
    baselineText: MutableState<String>,
    actualText: MutableState<String>,
    confirmingDelete: MutableState<Boolean>,
    screenshotMilestones: List<MilestoneTimeline.Entry>?,
    planMoreAsked: MutableState<Boolean>,
) {
    // Only the form depends on this check. The confetti and reward sections further down compose
    // whether or not the reward is showing.
    if (!showingReward.value) {
        // All three conditions must hold. For example, an 800dp window at font scale 1.5 stays
        // narrow, and so does a 1000dp window when LocalWideShell is false.
        val isWide =
            LocalWideShell.current &&
                maxWidth >= 720.dp &&
                LocalDensity.current.fontScale <= 1.4f
        // Each block is wrapped in a lambda so the same call can be placed in either layout
        // without repeating its argument list. FormButtons gets nearly every state holder because
        // saving writes savedDecision, showingReward and the confetti state.
        val buttons = @Composable {
            FormButtons(
                isRevealed, appModel, onDismiss, baseline, enterReadyNote, actual, enterActualNote,
                focusManager, plan, confettiPreference, windowConfetti, minorUnitDigits, noDiffNote,
                onEditPlan, savedDecision, newlyReachedMilestones, showingReward, note,
                baselineFocusRequester, actualFocusRequester, categoryKey, selectedGoalId, editing,
                label, revealed, editStart, confettiKey, confettiPlaying, showingSaveError,
            )
        }
        val categoryBlock = @Composable {
            CategoryBlock(appModel, focusManager, onUnlock, categoryKey, textFieldFocused)
        }
        val goalBlock = @Composable {
            GoalBlock(appModel, focusManager, onUnlock, selectedGoalId)
        }
        val detailsBlock = @Composable {
            DetailsBlock(labelFocusRequester, plan, label, textFieldFocused)
        }
        val amountsBlock = @Composable {
            AmountsBlock(plan, baselineFocusRequester, actualFocusRequester, baselineText, actualText)
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Theme.background),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header is capped at the same width as the content below it, either
            // wideContentMax or FormColumnMaxWidth, so the title lines up with the fields.
            Box(modifier = Modifier.readingWidth(if (isWide) wideContentMax else FormColumnMaxWidth)) {
                val title = stringResource(Res.string.tray_log_a_diff)
                // A revealed result with no plan gets delete and edit actions in the bar.
                // EditAction receives the field states and editStart so it can capture them before
                // editing starts.
                if (isRevealed && plan == null) {
                    FormTopBar(
                        title = title,
                        screenTag = "add_diff",
                        closeTag = "cancel",
                        onClose = {},
                        showsClose = true,
                        deleteAction = { DeleteAction(focusManager, confirmingDelete) },
                        editAction = {
                            EditAction(
                                baselineText, actualText, label, categoryKey, selectedGoalId,
                                editStart, note, editing,
                            )
                        },
                    )
                } else if (editing.value) {
                    // While editing, closing calls cancelEdit with editStart and every field
                    // state, which returns the form to its pre-edit values instead of dismissing
                    // the screen.
                    FormTopBar(
                        title = title,
                        screenTag = "add_diff",
                        closeTag = "cancel_edit_after_diff",
                        onClose = {
                            cancelEdit(
                                focusManager, editStart, baselineText, actualText, label,
                                categoryKey, selectedGoalId, note, editing,
                            )
                        },
                        showsClose = true,
                    )
                } else if (isWide) {
                    // The wide, non-editing header is a plain centred heading with no close
                    // control. onDismiss reaches the wide layout only through WideRightPane.
                    Text(
                        title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 20.dp, bottom = 12.dp),
                        color = Theme.ink,
                        style = Theme.hero(30.sp).copy(textAlign = TextAlign.Center, lineHeight = 36.sp),
                    )
                } else {
                    // In the narrow, non-editing case, closing dismisses the whole screen.
                    FormTopBar(
                        title = title,
                        screenTag = "add_diff",
                        closeTag = "cancel",
                        onClose = { onDismiss() },
                        showsClose = true,
                    )
                }
            }
            if (isWide) {
                // frozen passes isRevealed to FrozenFields, so each pane can lock its own blocks
                // once the result is revealed.
                val frozen = @Composable { fields: @Composable () -> Unit ->
                    FrozenFields(isRevealed, fields)
                }
                // weight(1f, fill = false) lets the row shrink to its content but never grow past
                // the height the column has left. Long content scrolls inside the row instead.
                TwoPaneRow(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .wideContentWidth()
                        .padding(horizontal = 28.dp, vertical = 8.dp),
                    left = {
                        WideLeftPane(frozen, detailsBlock, amountsBlock, goalBlock, plan, appModel)
                    },
                    right = {
                        WideRightPane(
                            frozen, categoryBlock, note, revealed, isRevealed, onDismiss, buttons, editing,
                        )
                    },
                )
            } else {
                // Only this box scrolls. The stamp and buttons column after it sits outside the
                // scroll, so it stays visible at the bottom.
                Box(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .readingWidth(FormColumnMaxWidth)
                            .padding(horizontal = 16.dp, vertical = 2.dp),
                        verticalArrangement = Arrangement.spacedBy(FormRhythm.sectionGap),
                    ) {
                        Box {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(FormRhythm.sectionGap),
                            ) {
                                // The order here is the narrow form's visual order: category,
                                // goal, details, then amounts.
                                categoryBlock()
                                goalBlock()
                                detailsBlock()
                                amountsBlock()
                                if (plan != null) {
                                    // The recurrence line appears only for a plan whose template
                                    // exists and has a recurrence rule. A null at either step
                                    // shows nothing.
                                    appModel.template(plan)?.recurrence?.let { rule ->
                                        Text(
                                            RecurrenceWords.detail(rule),
                                            modifier = Modifier.fillMaxWidth(),
                                            color = Theme.inkSoft,
                                            fontSize = 13.sp,
                                            textAlign = TextAlign.Center,
                                        )
                                    }
                                }
                            }
                            // The overlay is declared after the fields inside the same Box, so it
                            // is drawn above them. matchParentSize keeps it exactly the size of
                            // the fields column and no larger.
                            if (isRevealed) {
                                // Sits over the fields and takes the pointer input meant for them
                                Box(
                                    modifier = Modifier
                                        .matchParentSize()
                                        .pointerInput(Unit) {
                                            // The loop never exits by itself. It ends only when
                                            // the pointerInput coroutine is cancelled, which
                                            // happens when isRevealed becomes false and this Box
                                            // leaves composition.
                                            awaitPointerEventScope {
                                                while (true) {
                                                    awaitPointerEvent()
                                                }
                                            }
                                        },
                                )
                            }
                        }
                        // The note sits outside the overlaid Box, so it stays uncovered even after
                        // the result is revealed.
                        note.value?.let {
                            Text(
                                it,
                                modifier = Modifier.fillMaxWidth(),
                                color = Theme.inkSoft,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
                // This footer is a sibling of the scrolling box, not a child of it. The background
                // keeps it opaque at the bottom of the form.
                Column(
                    modifier = Modifier
                        .readingWidth(FormColumnMaxWidth)
                        .padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 2.dp)
                        .background(Theme.background),
                    verticalArrangement = Arrangement.spacedBy(FormRhythm.sectionGap),
                ) {
                    // The stamp shows revealed.value directly, so it updates whenever the buttons
                    // write a new revealed amount.
                    DiffStamp(revealed.value)
                    Spacer(Modifier.height(12.dp))
                    buttons()
                }
            }
        }
    }

    // This confetti is driven only by confettiPlaying and confettiKey. A new key value restarts
    // it, and its finish callback clears the flag so it leaves composition.
    if (confettiPlaying.value) {
        GoalConfetti(confettiKey.intValue, 2f) { confettiPlaying.value = false }
    }

    // Reading the value into a local lets the null check smart-cast it for RewardOverlay.
    val decision = savedDecision.value
    if (decision != null) {
        // The overlay exists only once a decision is saved, and it animates in and out as
        // showingReward changes.
        AnimatedVisibility(visible = showingReward.value) {
            RewardOverlay(
                decision, appModel, onDismiss, screenshotMilestones, plan, focusManager, onUnlock,
                savedDecision, newlyReachedMilestones, planMoreAsked,
            )
        }
        // Result confetti fires only for a decision logged against a plan and only while the
        // reward is showing.
        if (showingReward.value && plan != null) {
            // The flag is remembered inside this branch, so it survives recomposition. It resets
            // to false if the branch leaves composition and later returns.
            var resultConfettiDone by remember { mutableStateOf(false) }
            // The preference is loaded on every recomposition until the flag is set, so it is
            // checked again until the confetti runs.
            if (!resultConfettiDone && confettiPreference.load()) {
                if (windowConfetti != null) {
                    // Keying on Unit runs the effect once per entry into composition. The flag is
                    // set before launch so the next recomposition skips this branch.
                    LaunchedEffect(Unit) {
                        resultConfettiDone = true
                        windowConfetti.play()
                    }
                } else {
                    // Without window-level confetti, the in-window GoalConfetti runs instead,
                    // using the fixed key 1000. Its finish callback sets the done flag.
                    GoalConfetti(1000, 2f) { resultConfettiDone = true }
                }
            }
        }
    }
}
