/*
 * Edits an existing plan. The composable seeds remembered state from the plan and its repeat
 * template, hands that state to PlanForm, and on Save passes it to save, which writes the plan and
 * then adds, updates or stops its template. Save needs a positive parsed amount. If a new repeat
 * rule needs recurring plans that are not yet allowed, save marks itself pending and calls
 * onLocked, and the LaunchedEffect keyed on that capability runs it again once the capability
 * turns on. Delete goes through a confirm dialog, and an IOException from either save or delete
 * raises an OK alert instead of closing the screen.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.add_couldnt_save_title
import com.telvovia.desktop.generated.resources.plan_default_label
import com.telvovia.desktop.generated.resources.plan_delete_confirm_message
import com.telvovia.desktop.generated.resources.plan_delete_confirm_message_repeat
import com.telvovia.desktop.generated.resources.plan_delete_confirm_title
import com.telvovia.desktop.generated.resources.plan_detail_delete
import com.telvovia.desktop.generated.resources.plan_detail_delete_failed_body
import com.telvovia.desktop.generated.resources.plan_detail_delete_failed_title
import com.telvovia.desktop.generated.resources.plan_edit_save
import com.telvovia.desktop.generated.resources.plan_edit_save_failed_body
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.tracked
import com.telvovia.domain.CheckInTiming
import com.telvovia.domain.Money
import com.telvovia.domain.Plan
import org.jetbrains.compose.resources.stringResource
import java.io.IOException
import java.time.Instant

/**
 * Edit a planned spend decision, reusing [PlanForm]. The check-in keeps the
 * saved window unless the customer changes it.
 */
@Composable
fun PlanEditScreen(
    appModel: AppModel,
    plan: Plan,
    onDone: () -> Unit,
    onLocked: (UpgradeReason) -> Unit = {},
    /**
     * Popup to open with; "delete" opens the delete confirmation.
     */
    startPopup: String? = null,
) {
    // Form fields are seeded once from the plan and then only change through the form callbacks
    // below.
    val amountText = remember { mutableStateOf(MoneyFormatting.plainAmount(plan.plannedCents)) }
    val label = remember { mutableStateOf(plan.label) }
    val categoryKey = remember { mutableStateOf(plan.categoryKey) }
    val goalId = remember { mutableStateOf(plan.goalId) }

    // Both stored values are keyed on plan.id. They are the baseline that checkInChanged compares
    // against, so they must not follow the live edits.
    val storedOption = remember(plan.id) { storedCheckInOption(plan) }
    val storedAt = remember(plan.id) { Instant.ofEpochMilli(plan.checkInAtMillis) }
    val checkInTiming = remember { mutableStateOf(storedOption) }
    val pickedAt = remember { mutableStateOf(storedAt) }
    val showingSaveError = remember { mutableStateOf(false) }
    // Opening with startPopup "delete" shows the confirmation on the first frame, without the
    // customer pressing Delete.
    val confirmingDelete = remember { mutableStateOf(startPopup == "delete") }
    val showingDeleteError = remember { mutableStateOf(false) }

    // When the screen was opened; the form's notion of "now".
    val opened = remember { Instant.now() }

    // Resolved here because stringResource can only be read in composition, and save runs outside
    // it.
    val defaultLabel = stringResource(Res.string.plan_default_label)

    // Held as state so that stopping the repeat can clear it, which changes what save compares the
    // rule against.
    val template = remember { mutableStateOf(appModel.template(plan)) }
    // Read from the plan and not from template, so it stays true even after the template is
    // cleared on this screen.
    val cameFromRepeat = plan.templateId != null
    // An empty draft is used when there is no template or it has no recurrence.
    val recurring = remember {
        mutableStateOf(template.value?.recurrence?.let { RecurringDraft.of(it) } ?: RecurringDraft())
    }

    // Set when a save was sent to the paywall; the save re-fires once
    // recurring plans become allowed.
    val savePending = remember { mutableStateOf(false) }

    // Unparsable text, zero or a negative amount all give null. Null disables Save and makes save
    // return without writing anything.
    val planned = Money.parsing(amountText.value, MoneyFormatting.minorUnitDigits, MoneyFormatting.groupingMark)
        ?.takeIf { it.cents > 0L }

    /** Whether the customer has actually touched anything about when it runs. */
    val checkInChanged = checkInTiming.value != storedOption ||
        checkInTiming.value == CheckInTiming.PICK_A_TIME && pickedAt.value != storedAt

    // Read on every recomposition. A change in this value restarts the LaunchedEffect below.
    val recurringAllowed = appModel.capabilities.allowsRecurringPlans

    // Retries a parked save once recurring plans are allowed.
    LaunchedEffect(recurringAllowed) {
        // This also runs on the first composition, but savePending is false then, so nothing is
        // saved. It only fires after an earlier save was parked. It uses the values from the
        // composition in which the capability turned on.
        if (recurringAllowed && savePending.value) {
            save(
                planned = planned,
                cameFromRepeat = cameFromRepeat,
                appModel = appModel,
                onLocked = onLocked,
                checkInChanged = checkInChanged,
                storedOption = storedOption,
                plan = plan,
                defaultLabel = defaultLabel,
                onDone = onDone,
                recurring = recurring,
                template = template,
                savePending = savePending,
                timing = checkInTiming,
                pickedAt = pickedAt,
                label = label,
                categoryKey = categoryKey,
                goalId = goalId,
                showingSaveError = showingSaveError,
            )
        }
    }

    // All edits flow back through the callbacks into the remembered state above. Nothing is
    // written until save runs.
    PlanForm(
        appModel = appModel,
        isEditing = true,
        amountText = amountText.value,
        onAmountChange = { amountText.value = it },
        label = label.value,
        onLabelChange = { label.value = it },
        categoryKey = categoryKey.value,
        onCategoryChange = { categoryKey.value = it },
        goalId = goalId.value,
        onGoalIdChange = { goalId.value = it },
        timing = checkInTiming.value,
        onTimingChange = { checkInTiming.value = it },
        pickedCheckIn = pickedAt.value,
        // Picks are clamped against the current time.
        onPickedCheckInChange = { pickedAt.value = CheckInTiming.clampedPick(it, Instant.now()) },
        anchor = opened,
        onNeedUpgrade = onLocked,
        recurring = recurring.value,
        onRecurringChange = { recurring.value = it },
        onCancel = tracked("plan_edit", "cancel") { onDone() },
        adjustableWindow = storedOption to storedAt,
        onStopRepeating = template.value?.let { found ->
            remember(appModel, found) {
                {
                    // The template is stopped right away, not on Save. Clearing the template and
                    // the draft afterwards keeps the form from offering the old rule again.
                    appModel.stopRepeating(found.id)
                    template.value = null
                    recurring.value = RecurringDraft()
                }
            }
        },
        onDelete = { confirmingDelete.value = true },
        startPopup = startPopup,
        trailingDialogs = {
            if (confirmingDelete.value) {
                // When the plan came from a repeat, the confirmation uses the repeat-specific
                // message.
                CenteredConfirm(
                    title = stringResource(Res.string.plan_delete_confirm_title),
                    message = stringResource(
                        if (cameFromRepeat) Res.string.plan_delete_confirm_message_repeat
                        else Res.string.plan_delete_confirm_message,
                    ),
                    screen = "plan_edit",
                    cancelTag = "cancel_delete_plan",
                    confirmTag = "confirm_delete_plan",
                    confirmLabel = stringResource(Res.string.plan_detail_delete),
                    onCancel = { confirmingDelete.value = false },
                    onConfirm = {
                        confirmingDelete.value = false
                        delete(appModel, plan, onDone, showingDeleteError)
                    },
                )
            }
            if (showingDeleteError.value) {
                // Shown when delete caught an IOException. The screen stays open so the customer
                // can try again.
                OkAlert(
                    title = stringResource(Res.string.plan_detail_delete_failed_title),
                    message = stringResource(Res.string.plan_detail_delete_failed_body),
                    screen = "plan_edit",
                    okTag = "ok_delete_failed",
                    onOk = { showingDeleteError.value = false },
                )
            }
            if (showingSaveError.value) {
                // Shown when save caught an IOException. The edits remain in the form.
                OkAlert(
                    title = stringResource(Res.string.add_couldnt_save_title),
                    message = stringResource(Res.string.plan_edit_save_failed_body),
                    screen = "plan_edit",
                    okTag = "ok_save_failed",
                    onOk = { showingSaveError.value = false },
                )
            }
        },
        // Disabled while there is no positive amount.
        actions = {
            Button(
                onClick = tracked("plan_edit", "save_plan_changes") {
                    // This is the same call the LaunchedEffect makes, so a direct save and a
                    // resumed one behave alike.
                    save(
                        planned = planned,
                        cameFromRepeat = cameFromRepeat,
                        appModel = appModel,
                        onLocked = onLocked,
                        checkInChanged = checkInChanged,
                        storedOption = storedOption,
                        plan = plan,
                        defaultLabel = defaultLabel,
                        onDone = onDone,
                        recurring = recurring,
                        template = template,
                        savePending = savePending,
                        timing = checkInTiming,
                        pickedAt = pickedAt,
                        label = label,
                        categoryKey = categoryKey,
                        goalId = goalId,
                        showingSaveError = showingSaveError,
                    )
                },
                enabled = planned != null,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
            ) {
                // Label only. The enabled rule lives on the Button above.
                Text(stringResource(Res.string.plan_edit_save))
            }
        },
    )
}

// Gap between check-in and expiry for each fixed check-in option.
private const val LATER_TODAY_MILLIS = 36 * 60 * 60 * 1000L

/**
 * 48 hours is 172,800,000 ms, and 36 hours is 129,600,000 ms. These exact gaps are what
 * storedCheckInOption matches on.
 */
private const val TOMORROW_MORNING_MILLIS = 48 * 60 * 60 * 1000L

/**
 * Which of the three check-in options this plan holds, read from the gap
 * between its check-in and its expiry. Any other gap opens on
 * [CheckInTiming.PICK_A_TIME].
 */
fun storedCheckInOption(plan: Plan): CheckInTiming =
    when (plan.checkInAtMillis) {
        // The match is exact equality. With expiry at 500,000,000 ms, a check-in at 370,400,000
        // gives LATER_TODAY and 327,200,000 gives TOMORROW_MORNING. A gap that is off by even 1 ms
        // falls through to PICK_A_TIME.
        plan.expiresAtMillis - LATER_TODAY_MILLIS -> CheckInTiming.LATER_TODAY
        plan.expiresAtMillis - TOMORROW_MORNING_MILLIS -> CheckInTiming.TOMORROW_MORNING
        else -> CheckInTiming.PICK_A_TIME
    }

/**
 * Saves the edits. An untouched check-in keeps the saved window verbatim; a
 * changed one is recomputed from the present.
 */
private fun save(
    planned: Money?,
    cameFromRepeat: Boolean,
    appModel: AppModel,
    onLocked: (UpgradeReason) -> Unit,
    checkInChanged: Boolean,
    storedOption: CheckInTiming,
    plan: Plan,
    defaultLabel: String,
    onDone: () -> Unit,
    recurring: MutableState<RecurringDraft>,
    template: MutableState<Plan?>,
    savePending: MutableState<Boolean>,
    timing: MutableState<CheckInTiming>,
    pickedAt: MutableState<Instant>,
    label: MutableState<String>,
    categoryKey: MutableState<String?>,
    goalId: MutableState<String?>,
    showingSaveError: MutableState<Boolean>,
) {
    // The LaunchedEffect path can arrive here with a null amount even though the button cannot, so
    // this silent return guards both callers.
    val amount = planned ?: return
    // Repeat changes only count for plans that came from a template. For other plans,
    // repeatChanged is false and no template call is made.
    val repeatRule = recurring.value.recurrence

    // Setting a Repeat rule needs recurring plans; without them the save
    // goes to the paywall and is parked.
    val repeatChanged = cameFromRepeat && repeatRule != template.value?.recurrence
    // Only setting a non-null rule is gated. Turning Repeat off or leaving it unchanged never goes
    // to the paywall.
    if (repeatChanged && repeatRule != null && !appModel.capabilities.allowsRecurringPlans) {
        savePending.value = true
        onLocked(UpgradeReason.RECURRING_PLANS)
        return
    }
    // Cleared before writing, so a later change in the capability cannot start a second save.
    savePending.value = false

    val window = if (checkInChanged) {
        val option = timing.value ?: storedOption
        // The window is computed from the moment of saving, not from when the screen opened, using
        // the app calendar and the current pick.
        option.window(Instant.now(), appModel.calendar, pickedAt.value)
    } else {
        // The saved millis are reused unchanged, so an untouched LATER_TODAY plan keeps its
        // original times instead of moving forward.
        CheckInTiming.Window(plan.checkInAtMillis, plan.expiresAtMillis)
    }

    // The calls run in order, and the first IOException skips the rest and onDone, then shows the
    // save alert.
    try {
        appModel.updatePlan(
            plan.id, label.value, amount, window.checkInAtMillis, window.expiresAtMillis,
            categoryKey.value, goalId.value, defaultLabel,
        )
        if (repeatChanged) {
            val existing = template.value
            when {
                // The plan already has a template, so that template is rewritten with the edited
                // fields and the new rule.
                repeatRule != null && existing != null -> {
                    appModel.updateTemplate(
                        existing.id, label.value, amount, repeatRule,
                        categoryKey.value, goalId.value, defaultLabel,
                    )
                    // Create the plans the rule makes due now.
                    appModel.generateDueRecurringPlans()
                }
                // A rule is set but there is no template, for example after Stop repeating was
                // used on this screen, so a new template is created from the edited fields.
                repeatRule != null -> {
                    appModel.addRecurringTemplate(
                        label.value, amount, repeatRule,
                        categoryKey.value, goalId.value, defaultLabel,
                    )
                    appModel.generateDueRecurringPlans()
                }
                // Reached only when the rule is null and a template exists. If both are null,
                // nothing happens.
                existing != null -> appModel.stopRepeating(existing.id) // Repeat turned off
            }
        }
        // Reached only after every write above succeeded.
        onDone()
    } catch (_: IOException) {
        showingSaveError.value = true
    }
}

/**
 * Deletes the plan and closes the screen. On IOException it keeps the screen open and raises the
 * delete alert instead.
 */
private fun delete(appModel: AppModel, plan: Plan, onDone: () -> Unit, showingDeleteError: MutableState<Boolean>) {
    try {
        // onDone follows only a delete that returns normally, so a failed delete never leaves the
        // screen.
        appModel.deletePlan(plan.id)
        onDone()
    } catch (_: IOException) {
        showingDeleteError.value = true
    }
}
