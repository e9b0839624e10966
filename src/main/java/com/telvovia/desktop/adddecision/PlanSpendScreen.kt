/*
 * Collects a planned spend in local Compose state, renders it through PlanForm, and saves it with
 * performSave as either a one-off plan or a recurring template. performSave checks the
 * recurring-plans capability first, then the pending-plan cap. When either blocks, it sets a
 * pending flag and asks the caller to show an upgrade. LaunchedEffects keyed on the capability
 * values re-run the save once the gate lifts, and they drop the flag when the upgrade sheet closes
 * with the gate still shut. A failed write or a missing recurrence rule shows an OK alert instead
 * of dismissing the screen.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.add_couldnt_save_title
import com.telvovia.desktop.generated.resources.plan_couldnt_save_body
import com.telvovia.desktop.generated.resources.plan_default_label
import com.telvovia.desktop.generated.resources.plan_save
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.Stats
import com.telvovia.desktop.support.tracked
import com.telvovia.domain.CheckInTiming
import com.telvovia.domain.Money
import com.telvovia.domain.PlanState

import java.time.Instant

import org.jetbrains.compose.resources.stringResource

/** Plan a spend: amount, label, category, goal, check-in timing and an optional recurrence. Saving is gated
 * by the plan cap and, for recurring plans, by the recurring-plans capability; a blocked save resumes once the
 * gate lifts. */
@Composable
fun PlanSpendScreen(
    appModel: AppModel,
    onDismiss: () -> Unit,
    upgradeOpen: Boolean = false,
    onNeedUpgrade: () -> Unit = {},
    onLocked: (UpgradeReason) -> Unit = {},
    startPopup: String? = null,
) {
    // Keyed on Unit, so usage is recorded once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { Stats.record("feature_used", mapOf("feature" to "plan_a_spend")) }

    var amountText by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }
    var categoryKey by remember { mutableStateOf<String?>(null) }
    var goalId by remember { mutableStateOf<String?>(null) }

    // The anchor is captured once, so the default check-in pick and the form's picker share one
    // fixed reference time.
    val anchor = remember { Instant.now() }
    var timing by remember { mutableStateOf(CheckInTiming.LATER_TODAY) }
    var picked by remember { mutableStateOf(CheckInTiming.defaultPick(anchor, appModel.calendar)) }

    // Shown when a save fails or the recurrence has no usable rule.
    var showingSaveError by remember { mutableStateOf(false) }
    // Recurrence is off by default. When it is on, a null recurrence means the draft has no usable
    // rule yet.
    var recurring by remember { mutableStateOf(RecurringDraft()) }
    var recurringSavePending by remember { mutableStateOf(false) }
    // Set once the recurring template is stored, so a retry after a later error only regenerates.
    var recurringTemplateStored by remember { mutableStateOf(false) }

    val defaultLabel = stringResource(Res.string.plan_default_label)
    val minorUnitDigits = MoneyFormatting.minorUnitDigits
    // Recomputed only when the text or digit count changes. Text that does not parse, or that
    // parses to zero or less (for example "0" gives 0 cents), yields null, which disables Save.
    val planned = remember(amountText, minorUnitDigits) {
        Money.parsing(amountText, minorUnitDigits, MoneyFormatting.groupingMark)?.takeIf { it.cents > 0 }
    }

    // The plan cap counts only still-pending spend plans.
    var savePending by remember { mutableStateOf(false) }
    // Evaluated against the current time on every recomposition, so a plan that stops being
    // pending can free a slot.
    val allowed = appModel.capabilities.allowsAnotherPlan(
        PlanState.pendingSpendCount(appModel.plans, System.currentTimeMillis()),
    )

    fun performSave() {
        // A null amount ends the save quietly, since the button is already disabled in that case.
        val amount = planned ?: return
        // Recurring plans need their own capability; checked before the plan cap.
        if (recurring.isOn && !appModel.capabilities.allowsRecurringPlans) {
            // The flag lets the recurringAllowed effect below resume this save after an upgrade.
            recurringSavePending = true
            onLocked(UpgradeReason.RECURRING_PLANS)
            return
        }
        // Cleared once this gate passes, so a resumed save does not fire a second time.
        recurringSavePending = false
        if (!allowed) {
            savePending = true
            onNeedUpgrade()
            return
        }
        savePending = false
        if (recurring.isOn) {
            val rule = recurring.recurrence
            // The error alert is reused here, and the screen stays open so the rule can be
            // completed.
            if (rule == null) {
                showingSaveError = true
                return
            }
            try {
                if (!recurringTemplateStored) {
                    appModel.addRecurringTemplate(label, amount, rule, categoryKey, goalId, defaultLabel)
                    recurringTemplateStored = true
                }
                // Runs right after the template is stored so that any occurrence already due
                // becomes a plan. An IOException from either call leaves the screen open with the
                // error alert.
                appModel.generateDueRecurringPlans()
                onDismiss()
            } catch (e: java.io.IOException) {
                showingSaveError = true
            }
            return
        }
        // The window is computed from the moment of saving, not from the anchor, together with the
        // user's picked check-in.
        val window = (timing ?: CheckInTiming.LATER_TODAY).window(Instant.now(), appModel.calendar, picked)
        try {
            appModel.addPlan(
                label, amount, window.checkInAtMillis, window.expiresAtMillis, defaultLabel,
                categoryKey = categoryKey, goalId = goalId,
            )
            onDismiss()
        } catch (e: java.io.IOException) {
            showingSaveError = true
        }
    }

    // Resume a Save tap that the plan cap blocked once another plan is allowed.
    LaunchedEffect(allowed) {
        // The flag is cleared before retrying, so if the save is blocked again it is set afresh
        // rather than looping.
        if (allowed && savePending) {
            savePending = false
            performSave()
        }
    }
    // Drop the pending save when the upgrade sheet closes without lifting the cap.
    LaunchedEffect(upgradeOpen) {
        // Closing the sheet while the cap still holds cancels the resume, so a later change in the
        // cap cannot trigger a save by surprise.
        if (!upgradeOpen && !allowed) savePending = false
    }
    // Same pattern for a save blocked on recurring plans.
    val recurringAllowed = appModel.capabilities.allowsRecurringPlans
    LaunchedEffect(recurringAllowed) {
        // This effect does not clear the flag itself. performSave clears it once the recurring
        // check passes.
        if (recurringAllowed && recurringSavePending) performSave()
    }
    LaunchedEffect(upgradeOpen) {
        if (!upgradeOpen && !recurringAllowed) recurringSavePending = false
    }

    // PlanForm owns the inputs and the cancel path. Any picked check-in is clamped against the
    // current time before it is stored.
    PlanForm(
        appModel = appModel,
        showsGoalPicker = false,
        amountText = amountText,
        onAmountChange = { amountText = it },
        label = label,
        onLabelChange = { label = it },
        categoryKey = categoryKey,
        onCategoryChange = { categoryKey = it },
        goalId = goalId,
        onGoalIdChange = { goalId = it },
        timing = timing,
        onTimingChange = { timing = it },
        pickedCheckIn = picked,
        onPickedCheckInChange = { picked = CheckInTiming.clampedPick(it, Instant.now()) },
        anchor = anchor,
        onNeedUpgrade = onLocked,
        recurring = recurring,
        onRecurringChange = { recurring = it },
        onCancel = tracked("plan_spend", "cancel") { onDismiss() },
        startPopup = startPopup,
        trailingDialogs = {
            if (showingSaveError) {
                OkAlert(
                    title = stringResource(Res.string.add_couldnt_save_title),
                    message = stringResource(Res.string.plan_couldnt_save_body),
                    screen = "plan_spend",
                    okTag = "ok_save_failed",
                    onOk = { showingSaveError = false },
                )
            }
        },
    ) {
        // Save is enabled only while the amount parses to a positive value. Each tap is recorded
        // under plan_spend before the save runs.
        Button(
            onClick = tracked("plan_spend", "save_plan") { performSave() },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = planned != null,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
        ) {
            Text(
                stringResource(Res.string.plan_save),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
