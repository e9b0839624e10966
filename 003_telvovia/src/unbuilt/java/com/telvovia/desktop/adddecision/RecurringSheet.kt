/*
 * Renders the recurring-schedule part of the add-decision form: a compact field that summarises a
 * RecurringDraft, and a sheet where that draft is edited. Neither composable stores the draft.
 * Every change builds a new copy and passes it to onDraft, so the caller must feed the updated
 * draft back in before the sheet shows it. The sheet keeps only its own transient state: whether
 * the custom repeat editor, the stop confirmation or the failure alert is open. Preset and
 * frequency names come from two lookup tables, and the summary strings are also exposed as
 * semantics values under test tags built from area.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.focused
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.plan_recurring_title
import com.telvovia.desktop.generated.resources.plan_recurring_toggle
import com.telvovia.desktop.generated.resources.plan_repeat_end_date
import com.telvovia.desktop.generated.resources.plan_repeat_starts
import com.telvovia.desktop.generated.resources.repeat_custom
import com.telvovia.desktop.generated.resources.repeat_daily
import com.telvovia.desktop.generated.resources.repeat_every_six_months
import com.telvovia.desktop.generated.resources.repeat_every_three_months
import com.telvovia.desktop.generated.resources.repeat_every_two_weeks
import com.telvovia.desktop.generated.resources.repeat_monthly
import com.telvovia.desktop.generated.resources.repeat_stop_recurring
import com.telvovia.desktop.generated.resources.repeat_turn_off_action
import com.telvovia.desktop.generated.resources.repeat_turn_off_failed_body
import com.telvovia.desktop.generated.resources.repeat_turn_off_failed_title
import com.telvovia.desktop.generated.resources.repeat_turn_off_message
import com.telvovia.desktop.generated.resources.repeat_turn_off_title
import com.telvovia.desktop.generated.resources.repeat_weekdays
import com.telvovia.desktop.generated.resources.repeat_weekends
import com.telvovia.desktop.generated.resources.repeat_weekly
import com.telvovia.desktop.generated.resources.repeat_yearly
import com.telvovia.domain.RecurrenceFrequency
import com.telvovia.domain.RecurrencePreset
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Every preset that can appear as draft.preset needs an entry here, because titleRes reads this
 * map with getValue, which throws NoSuchElementException for a missing key.
 */
private val presetNames: Map<RecurrencePreset, StringResource> = mapOf(
    RecurrencePreset.DAILY to Res.string.repeat_daily,
    RecurrencePreset.WEEKDAYS to Res.string.repeat_weekdays,
    RecurrencePreset.WEEKENDS to Res.string.repeat_weekends,
    RecurrencePreset.WEEKLY to Res.string.repeat_weekly,
    RecurrencePreset.EVERY_TWO_WEEKS to Res.string.repeat_every_two_weeks,
    RecurrencePreset.MONTHLY to Res.string.repeat_monthly,
    RecurrencePreset.EVERY_THREE_MONTHS to Res.string.repeat_every_three_months,
    RecurrencePreset.EVERY_SIX_MONTHS to Res.string.repeat_every_six_months,
    RecurrencePreset.YEARLY to Res.string.repeat_yearly,
    RecurrencePreset.CUSTOM to Res.string.repeat_custom,
)

/**
 * Reuses the same daily, weekly, monthly and yearly strings as the matching presets; presetText
 * reads it with getValue, so a frequency missing here throws.
 */
private val frequencyNames: Map<RecurrenceFrequency, StringResource> = mapOf(
    RecurrenceFrequency.DAILY to Res.string.repeat_daily,
    RecurrenceFrequency.WEEKLY to Res.string.repeat_weekly,
    RecurrenceFrequency.MONTHLY to Res.string.repeat_monthly,
    RecurrenceFrequency.YEARLY to Res.string.repeat_yearly,
)

/**
 * The visible text is the start date as month and day when recurrence is on, and the section title
 * when it is off. The fuller description (repeat summary, start date and optional end date) goes
 * only into the semantics value built by recurringValue.
 */
@Composable
internal fun RecurringField(draft: RecurringDraft, area: String, onOpen: () -> Unit) {
    // The same title string serves as the section heading and as the placeholder value while
    // recurrence is disabled.
    val label = stringResource(Res.string.plan_recurring_title)
    FormSection(label) {
        FieldButton(
            value = if (draft.enabled) formatMonthDay(draft.startDate) else label,
            area = "${area}_recurring_settings",
            onTap = onOpen,
            valueKey = draft.recurringValue(),
            valueTextAlign = TextAlign.Start,
            modifier = Modifier.semantics { role = Role.Button },
        )
    }
}

@Composable
internal fun RecurringPopup(
    draft: RecurringDraft,
    onDraft: (RecurringDraft) -> Unit,
    area: String,
    onDone: () -> Unit,
    onStopRepeating: (() -> Unit)? = null,
    startWithEditor: Boolean = false,
    startConfirmingStop: Boolean = false,
) {
    // These three flags use remember without keys, so they survive recomposition. startWithEditor
    // and startConfirmingStop are read only on first composition, and later changes to them are
    // ignored.
    val editing = remember { mutableStateOf(startWithEditor) }
    val confirmingStop = remember { mutableStateOf(startConfirmingStop) }
    val stopFailed = remember { mutableStateOf(false) }
    // Overlay receives onDone as well as the Done button, so both paths end the sheet through the
    // same caller callback.
    Overlay(onDone) {
        Column(Modifier.heightIn(max = MAX_SHEET_HEIGHT)) {
            DragHandle(Modifier.semantics { role = Role.Button })
            Column(
                modifier = Modifier
                    .semantics {
                        // The popup's test tag is derived from area so several forms can host the
                        // sheet without tag clashes, and the container is marked as focused in
                        // semantics.
                        testTag = "${area}_recurring_popup"
                        focused = true
                    }
                    .padding(
                        start = HORIZONTAL_PADDING,
                        top = TOP_PADDING,
                        end = HORIZONTAL_PADDING,
                        bottom = BOTTOM_PADDING,
                    ),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The switch writes through withEnabled, so turning it on resets the schedule to
                // the MONTHLY preset while keeping the current start date.
                ListRow(
                    title = stringResource(Res.string.plan_recurring_toggle),
                    value = "",
                    action = draft.enabled,
                    actionArea = "${area}_recurring_enabled",
                    actionValue = draft.recurringEnabledValue(),
                    actionDescription = stringResource(Res.string.plan_recurring_toggle),
                    onAction = { onDraft(draft.withEnabled(it)) },
                    shape = RoundedCornerShape(16.dp),
                    containerColor = SoftInputColor,
                    modifier = Modifier
                        .heightIn(min = FIELD_HEIGHT)
                        .semantics { testTag = "${area}_recurring_enabled_container" },
                )
                // The start, repeat and end-date controls exist only while the draft is enabled,
                // so their tags are absent from the tree when recurrence is off.
                if (draft.enabled) {
                    DatePickerButton(
                        value = draft.startDate,
                        text = formatDate(draft.startDate),
                        contentDescription = stringResource(Res.string.plan_repeat_starts),
                        onChange = { onDraft(draft.copy(startDate = it)) },
                        area = "${area}_recurring_start",
                        shape = RoundedCornerShape(16.dp),
                        containerColor = SoftInputColor,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = true,
                    )
                    // Tapping sets editing, which opens CustomRepeatPopup below, and the same
                    // summary string is passed as the semantics value.
                    FieldButton(
                        value = repeatSummary(draft),
                        area = "${area}_recurring_repeat",
                        onTap = { editing.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        valueKey = repeatSummary(draft),
                        valueTextAlign = TextAlign.Start,
                    )
                    // Turning the end date on defaults untilDate to one year after startDate, so a
                    // start of 10 March gives an end of 10 March the following year. Turning it
                    // off sets untilDate back to startDate.
                    ListRow(
                        title = stringResource(Res.string.plan_repeat_end_date),
                        value = "",
                        action = draft.hasEndDate,
                        actionArea = "${area}_recurring_end_date_enabled",
                        actionValue = actionValue(draft.hasEndDate),
                        actionDescription = stringResource(Res.string.plan_repeat_end_date),
                        onAction = {
                            onDraft(
                                draft.copy(
                                    hasEndDate = it,
                                    untilDate = if (it) draft.startDate.plusYears(1) else draft.startDate,
                                ),
                            )
                        },
                        shape = RoundedCornerShape(16.dp),
                        containerColor = SoftInputColor,
                        modifier = Modifier
                            .heightIn(min = FIELD_HEIGHT)
                            .semantics { testTag = "${area}_recurring_end_container" },
                    )
                    // untilDate is shown and editable only while hasEndDate is true; when
                    // hasEndDate is false the draft still carries a value, which the off branch
                    // above sets equal to startDate.
                    if (draft.hasEndDate) {
                        DatePickerButton(
                            value = draft.untilDate,
                            text = formatDate(draft.untilDate),
                            contentDescription = stringResource(Res.string.plan_repeat_end_date),
                            onChange = { onDraft(draft.copy(untilDate = it)) },
                            area = "${area}_recurring_end",
                            shape = RoundedCornerShape(16.dp),
                            containerColor = SoftInputColor,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = true,
                        )
                    }
                }
                DoneButton(onDone, "${area}_recurring_done")
                // The stop action is offered only for an enabled draft and only when the caller
                // supplies onStopRepeating.
                if (draft.enabled && onStopRepeating != null) {
                    TextButton(
                        onClick = { confirmingStop.value = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { testTag = "${area}_recurring_stop_repeating" },
                    ) {
                        Text(stringResource(Res.string.repeat_stop_recurring), color = Negative)
                    }
                }
            }
        }
    }
    // The editor shares onDraft with the sheet, so its edits reach the caller directly. Closing it
    // only clears editing and leaves the main sheet open.
    if (editing.value) {
        CustomRepeatPopup(
            draft = draft,
            onDraft = onDraft,
            area = area,
            onDone = { editing.value = false },
        )
    }
    // The confirm handler is remembered with onStopRepeating and onDone as keys, so it is rebuilt
    // only when one of them changes. If the confirmation was opened through startConfirmingStop
    // with a null onStopRepeating, the call yields Unit, counts as success and closes the sheet.
    if (confirmingStop.value) {
        CenteredConfirm(
            stringResource(Res.string.repeat_turn_off_title),
            stringResource(Res.string.repeat_turn_off_message),
            area,
            "cancel_stop_repeating",
            "confirm_stop_repeating",
            stringResource(Res.string.repeat_turn_off_action),
            { confirmingStop.value = false },
            remember(onStopRepeating, onDone) {
                {
                    // A failed turn-off keeps the popup open and shows an alert instead of closing it.
                    val revoked = runCatching { onStopRepeating?.invoke() ?: Unit }.isSuccess
                    // The confirmation is cleared in both outcomes before the failure flag is set,
                    // so the alert never appears stacked on the confirm dialog.
                    confirmingStop.value = false
                    if (revoked) onDone() else stopFailed.value = true
                }
            },
        )
    }
    // Dismissing the alert only clears its flag. The sheet stays open with the draft unchanged, so
    // the stop can be tried again.
    if (stopFailed.value) {
        OkAlert(
            stringResource(Res.string.repeat_turn_off_failed_title),
            stringResource(Res.string.repeat_turn_off_failed_body),
            area,
            "ok_stop_repeating_failed",
            { stopFailed.value = false },
        )
    }
}

/**
 * area becomes the button's test tag. valueKey defaults to the visible text, but callers can pass
 * a fuller string for semantics while the label stays one ellipsized line.
 */
@Composable
private fun FieldButton(
    value: String,
    area: String,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
    valueKey: String = value,
    valueTextAlign: TextAlign = TextAlign.Center,
) {
    AppButton(
        onClick = onTap,
        modifier = modifier.heightIn(min = FIELD_HEIGHT).semantics {
            testTag = area
            // The this qualifier targets the semantics value property, not the value parameter
            // that holds the visible text.
            this.value = valueKey
        },
        contentPadding = PaddingValues(horizontal = HORIZONTAL_PADDING, vertical = 10.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = SoftInputColor,
            contentColor = MaterialTheme.colors.onSurface,
        ),
    ) {
        Text(value, textAlign = valueTextAlign, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Drafts with interval 1 or less, and all WEEKLY drafts, show the preset's title. Any other draft
 * shows a count and frequency built by repeatText: interval 3 with MONTHLY gives "3 ×" followed by
 * the monthly string. A WEEKLY draft with interval 2 therefore shows its preset title rather than
 * "2 ×".
 */
@Composable
private fun repeatSummary(draft: RecurringDraft): String =
    if (draft.interval <= 1 || draft.frequency == RecurrenceFrequency.WEEKLY) stringResource(draft.preset.titleRes)
    else repeatText(draft.frequency, draft.interval)

/**
 * Disabling returns the receiver as it is. Enabling applies the MONTHLY preset through withPreset,
 * then copies back the receiver's own startDate, so the date the user picked survives whatever
 * withPreset sets.
 */
private fun RecurringDraft.withEnabled(enabled: Boolean): RecurringDraft =
    if (!enabled) this
    else withPreset(RecurrencePreset.MONTHLY).copy(enabled = true, startDate = startDate)

/**
 * Resolves a preset's display string through presetNames; an unmapped preset throws.
 */
private val RecurrencePreset.titleRes: StringResource
    get() = presetNames.getValue(this)

/**
 * Puts the interval before the localized frequency name with a multiplication sign, and uses the
 * bare name when the interval is 1 or less.
 */
@Composable
private fun repeatText(frequency: RecurrenceFrequency, interval: Int): String =
    if (interval <= 1) stringResource(presetText(frequency))
    else "$interval × ${stringResource(presetText(frequency))}"

/**
 * Resolves a frequency's display string through frequencyNames; an unmapped frequency throws.
 */
private fun presetText(frequency: RecurrenceFrequency): StringResource =
    frequencyNames.getValue(frequency)

/**
 * A disabled draft yields an empty string. Otherwise frameNameValue always gets five arguments:
 * when there is no end date, the end label and end date are passed as empty strings rather than
 * left out.
 */
@Composable
private fun RecurringDraft.recurringValue(): String =
    if (!enabled) ""
    else frameNameValue(
        repeatSummary(this),
        stringResource(Res.string.plan_repeat_starts),
        formatDate(startDate),
        if (hasEndDate) stringResource(Res.string.plan_repeat_end_date) else "",
        if (hasEndDate) formatDate(untilDate) else "",
    )

/**
 * The switch's semantics value is empty while recurrence is on and holds the toggle label while it
 * is off.
 */
@Composable
private fun RecurringDraft.recurringEnabledValue(): String =
    if (enabled) "" else stringResource(Res.string.plan_recurring_toggle)
