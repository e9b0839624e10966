/*
 * The form shared by planning a spend and editing a plan: amount, label, category, goal, when to
 * check in, and an optional repeat. The caller owns every value and gets each change back through
 * its callback; the form only keeps which popup is open.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.add_details
import com.telvovia.desktop.generated.resources.goal_editor_how_much
import com.telvovia.desktop.generated.resources.home_plan_a_spend
import com.telvovia.desktop.generated.resources.plan_detail_delete
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.CancelTextButton
import com.telvovia.desktop.support.readingWidth
import com.telvovia.desktop.support.tracked
import com.telvovia.domain.CheckInTiming
import java.time.Instant
import org.jetbrains.compose.resources.stringResource

/**
 * The plan form. [startPopup] opens a popup on the first frame ("check_in" or "repeat"). While the
 * repeat is on, the check-in comes from the repeat, so the timing field is not shown. [actions]
 * holds the caller's save button; [trailingDialogs] is drawn over the form.
 */
@Composable
internal fun PlanForm(
    appModel: AppModel,
    amountText: String,
    onAmountChange: (String) -> Unit,
    label: String,
    onLabelChange: (String) -> Unit,
    categoryKey: String?,
    onCategoryChange: (String?) -> Unit,
    goalId: String?,
    onGoalIdChange: (String?) -> Unit,
    timing: CheckInTiming,
    onTimingChange: (CheckInTiming) -> Unit,
    pickedCheckIn: Instant,
    onPickedCheckInChange: (Instant) -> Unit,
    anchor: Instant,
    onNeedUpgrade: (UpgradeReason) -> Unit,
    recurring: RecurringDraft,
    onRecurringChange: (RecurringDraft) -> Unit,
    onCancel: () -> Unit,
    showsGoalPicker: Boolean = true,
    isEditing: Boolean = false,
    adjustableWindow: Pair<CheckInTiming, Instant>? = null,
    onStopRepeating: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    startPopup: String? = null,
    trailingDialogs: @Composable () -> Unit = {},
    actions: @Composable () -> Unit,
) {
    // The area string prefixes the tracked names and test tags below, so planning and editing
    // report separately; for example, the check-in field gets plan_edit_check_in while editing.
    val area = if (isEditing) "plan_edit" else "plan_spend"
    // Any startPopup other than "check_in" or "repeat" becomes null, so no popup opens. The state
    // is remembered without keys, so later changes to startPopup are ignored and only this form's
    // own clicks change it.
    var popup by remember { mutableStateOf(startPopup?.takeIf { it == "check_in" || it == "repeat" }) }
    // One requester is shared by the section title and the amount box, so clicking the "how much"
    // title moves focus into the amount field.
    val amountFocus = remember { FocusRequester() }
    Column(
        Modifier.fillMaxSize().background(Theme.background).padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FormTopBar(stringResource(Res.string.home_plan_a_spend), area, "cancel", onCancel, showsClose = true)
        // The weight uses fill = false, so the scrolling fields shrink to their content but never
        // take the space of the bottom button column.
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).readingWidth(),
            verticalArrangement = Arrangement.spacedBy(FormRhythm.sheetGap),
        ) {
            FormSection(stringResource(Res.string.goal_editor_how_much), onTitleClick = { amountFocus.requestFocus() }) {
                FormAmountBox(amountText, onAmountChange, amountFocus)
            }
            FormSection(stringResource(Res.string.add_details)) { LabelField(label, onLabelChange) }
            // The upgrade lambda fixes the reason to CATEGORY, so the section only has to signal
            // the need and never chooses a reason.
            FormCategorySection(
                appModel.capabilities.allowsCategories, categoryKey, { onCategoryChange(it) }, area,
                { onNeedUpgrade(UpgradeReason.CATEGORY) },
            )
            if (showsGoalPicker) {
                FormGoalSection(appModel, goalId, onGoalIdChange, area) { onNeedUpgrade(UpgradeReason.SECOND_GOAL) }
            }
            // While the repeat is on, the timing field is hidden but timing and pickedCheckIn keep
            // their values and are still passed to the caller unchanged.
            if (!recurring.isOn) {
                CheckInTimingField(timing, pickedCheckIn, anchor, appModel.calendar, "${area}_check_in", adjustableWindow) {
                    popup = "check_in"
                }
            }
            RecurringField(recurring, area) { popup = "repeat" }
        }
        // This column sits outside the scrolling one, so the caller's actions, delete and cancel
        // stay in place however far the fields are scrolled.
        Column(Modifier.readingWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            actions()
            // The delete button appears only when the caller passes onDelete.
            if (onDelete != null) TextButton(
                onClick = tracked(area, "delete_plan", onClick = onDelete),
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
            ) { Text(stringResource(Res.string.plan_detail_delete), color = Theme.inkSoft) }
            CancelTextButton(area, onCancel)
        }
    }
    // Popups are composed after the Column so they draw over the form; each one closes by setting
    // popup back to null. In the check-in popup, picking a time first sets the timing to
    // PICK_A_TIME and then reports the instant, so the caller gets both changes in that order.
    when (popup) {
        "check_in" -> CheckInPopup(
            timing, onTimingChange, pickedCheckIn,
            { onTimingChange(CheckInTiming.PICK_A_TIME); onPickedCheckInChange(it) },
            anchor, appModel.calendar, "${area}_check_in_popup", adjustableWindow,
        ) { popup = null }
        "repeat" -> RecurringPopup(recurring, onRecurringChange, area, { popup = null }, onStopRepeating)
    }
    // Composed last, so the caller's dialogs draw above the form and any open popup.
    trailingDialogs()
}
