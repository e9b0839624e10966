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

import com.telvovia.desktop.support.plannedCheckInClock
import java.time.format.FormatStyle
import java.time.format.DateTimeFormatter
import java.time.LocalDate
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.unit.Dp
import androidx.compose.material3.Button
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.focused
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.a11y_more
import com.telvovia.desktop.generated.resources.a11y_not_selected
import com.telvovia.desktop.generated.resources.a11y_selected
import com.telvovia.desktop.generated.resources.action_done
import com.telvovia.desktop.generated.resources.plan_clear
import com.telvovia.desktop.generated.resources.plan_never
import com.telvovia.desktop.generated.resources.plan_recurring_title
import com.telvovia.desktop.generated.resources.plan_recurring_toggle
import com.telvovia.desktop.generated.resources.plan_repeat_end_date
import com.telvovia.desktop.generated.resources.plan_repeat_starts
import com.telvovia.desktop.generated.resources.repeat_custom
import com.telvovia.desktop.generated.resources.repeat_custom_title
import com.telvovia.desktop.generated.resources.repeat_daily
import com.telvovia.desktop.generated.resources.repeat_date
import com.telvovia.desktop.generated.resources.repeat_ends
import com.telvovia.desktop.generated.resources.repeat_every
import com.telvovia.desktop.generated.resources.repeat_every_six_months
import com.telvovia.desktop.generated.resources.repeat_every_three_months
import com.telvovia.desktop.generated.resources.repeat_every_two_weeks
import com.telvovia.desktop.generated.resources.repeat_frequency
import com.telvovia.desktop.generated.resources.repeat_frequency_daily
import com.telvovia.desktop.generated.resources.repeat_frequency_monthly
import com.telvovia.desktop.generated.resources.repeat_frequency_weekly
import com.telvovia.desktop.generated.resources.repeat_label
import com.telvovia.desktop.generated.resources.repeat_monthly
import com.telvovia.desktop.generated.resources.repeat_on
import com.telvovia.desktop.generated.resources.repeat_on_date
import com.telvovia.desktop.generated.resources.repeat_stop_recurring
import com.telvovia.desktop.generated.resources.repeat_time
import com.telvovia.desktop.generated.resources.repeat_turn_off
import com.telvovia.desktop.generated.resources.repeat_turn_off_action
import com.telvovia.desktop.generated.resources.repeat_turn_off_failed_body
import com.telvovia.desktop.generated.resources.repeat_turn_off_failed_title
import com.telvovia.desktop.generated.resources.repeat_turn_off_message
import com.telvovia.desktop.generated.resources.repeat_turn_off_title
import com.telvovia.desktop.generated.resources.repeat_weekdays
import com.telvovia.desktop.generated.resources.repeat_weekends
import com.telvovia.desktop.generated.resources.repeat_weekly
import com.telvovia.desktop.generated.resources.repeat_yearly
import com.telvovia.desktop.support.tracked
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.domain.RecurrenceFrequency
import com.telvovia.domain.RecurrencePreset
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Every preset that can appear as draft.preset needs an entry here, because titleRes reads this
 * map with getValue, which throws NoSuchElementException for a missing key.
 */
internal val presetNames: Map<RecurrencePreset, StringResource> = mapOf(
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
 * Reuses the same daily, weekly, monthly and yearly strings as the matching presets; frequencyText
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
            value = if (draft.isOn) draft.summary ?: label else label,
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
        PopupCard(maxWidth = 460.dp) {
            recurringPopupBody(area, draft, onDraft, onDone, onStopRepeating, editing, confirmingStop)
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
                    val stopped = runCatching { onStopRepeating?.invoke() ?: Unit }.isSuccess
                    // The confirmation is cleared in both outcomes before the failure flag is set,
                    // so the alert never appears stacked on the confirm dialog.
                    confirmingStop.value = false
                    if (stopped) onDone() else stopFailed.value = true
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
    Button(
        onClick = tracked(area, "open", onClick = onTap),
        modifier = modifier.heightIn(min = 48.dp).semantics {
            testTag = area
                    stateDescription = valueKey
        },
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Theme.surface, contentColor = Theme.ink),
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
    if (draft.interval <= 1 || draft.frequency == RecurrenceFrequency.WEEKLY) draft.preset?.let { stringResource(it.titleRes) }.orEmpty()
    else repeatText(draft.frequency, draft.interval)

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
    if (interval <= 1) stringResource(frequencyText(frequency))
    else "$interval × ${stringResource(frequencyText(frequency))}"

/**
 * Resolves a frequency's display string through frequencyNames; an unmapped frequency throws.
 */
private fun frequencyText(frequency: RecurrenceFrequency): StringResource =
    frequencyNames.getValue(frequency)

/** The semantics value of the repeat field: the draft's summary, or nothing while it is off. */
@Composable
private fun RecurringDraft.recurringValue(): String = summary.orEmpty()

/** A repeat field showing the chosen preset (or "never"); clicking it opens a dropdown of presets. */
@Composable
private fun RepeatRow(draft: RecurringDraft, area: String, onChoose: (RecurrencePreset) -> Unit) {
    val openState = remember { mutableStateOf(false) }
    val unset = stringResource(Res.string.plan_never)
    val field = stringResource(Res.string.repeat_label)
    // A preset missing from presetNames makes getValue throw rather than fall back to the unset
    // text.
    val value = draft.preset?.let { stringResource(presetNames.getValue(it)) } ?: unset
    // Remembered without keys, so the click lambda keeps one identity across recompositions; it
    // captures only the already remembered openState.
    val open = remember { { setRepeatRowOpen(openState, true) } }
    // Keyed on field and value, so choosing another preset rebuilds the merged accessibility
    // description.
    val describe = remember(field, value) { { receiver: SemanticsPropertyReceiver -> repeatRowSemantics(field, value, receiver) } }
    Box {
        Box(
            Modifier
                .trackedClickable(area, "open_repeat", onClick = open, role = Role.Button)
                .semantics(mergeDescendants = true, properties = describe),
        ) {
            LabeledRow(field) {
                repeatRowLabelContent(value)
            }
        }
        DropdownMenu(
            expanded = repeatRowOpen(openState),
            onDismissRequest = { setRepeatRowOpen(openState, false) },
            containerColor = Theme.surface,
        ) {
            // The same openState and unset text go to the menu content, so it can render the never
            // option and change the dropdown's open state.
            repeatRowMenuContent(unset, area, onChoose, openState, draft)
        }
    }
}

/*
 * Renders a selected value as accent-coloured text beside an up-down icon; it only draws and
 * handles no clicks itself.
 */
// Draws a text value followed by an up-down icon in a centred row.
@Composable
private fun MenuValue(text: String) {
    // The 16 sp text and 18 dp icon differ in height, so vertical centring lines them up, and
    // spacedBy keeps a fixed 4 dp gap between them.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(text, color = Theme.accent, fontSize = 16.sp)
        // A null contentDescription makes accessibility services skip the icon, so the text alone
        // is announced.
        Icon(Icons.Filled.UnfoldMore, contentDescription = null,
            modifier = Modifier.size(18.dp), tint = Theme.accent)
    }
}

/*
 * Renders a row of weekday chips for choosing which days something repeats on, and reports each
 * new selection through onChange. The shown set is derived from the caller's selection, with a
 * fallback day when it is empty. Each click builds a new set from that derived set and never edits
 * the input. Chip order comes from RecurrenceWords.weekdayOrder, and labels come from java.time in
 * the default locale.
 */
@Composable
private fun WeekdayChips(
    selection: Set<Int>,
    fallback: Int,
    area: String,
    onChange: (Set<Int>) -> Unit,
) {
    // An empty selection is shown as the fallback day alone, so at least one chip appears
    // selected. For example, selection {} with fallback 4 shows day 4 on, and tapping day 2
    // reports {4, 2}.
    val days = selection.ifEmpty { setOf(fallback) }
    // Both strings are resolved here, outside the loop, because stringResource is composable and
    // cannot be called inside the non-composable semantics block.
    val selectedText = stringResource(Res.string.a11y_selected)
    val notSelectedText = stringResource(Res.string.a11y_not_selected)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        for (day in RecurrenceWords.weekdayOrder()) {
            val on = day in days
            // Weekday numbers start at Sunday = 1; java.time starts at Monday = 1.
            val dow = DayOfWeek.of(if (day == 1) 7 else day - 1)
            // Tapping a selected chip removes its day only when another day remains, so this row
            // never reports an empty set. For example, with {3} selected, tapping 3 reports {3}
            // again.
            Box(
                Modifier.weight(1f).heightIn(min = 44.dp)
                    .background(if (on) Theme.sage else Theme.surface, RoundedCornerShape(12.dp))
                    .trackedClickable(
                        area,
                        "choose_repeat_day",
                        day.toString(),
                        role = Role.Checkbox,
                        onClick = { onChange(days.toMutableSet().apply { if (on) { if (size > 1) remove(day) } else add(day) }) },
                    )
                    .semantics {
                        // Role.Checkbox is set on the clickable modifier.
                        contentDescription = dow.getDisplayName(TextStyle.FULL, Locale.getDefault())
                        // The visible label uses the narrow name, which can be ambiguous, so the
                        // full day name plus this state word is what screen readers announce.
                        stateDescription = if (on) selectedText else notSelectedText
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    dow.getDisplayName(TextStyle.NARROW, Locale.getDefault()),
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                    color = if (on) Theme.accent else Theme.ink,
                    fontSize = 16.sp,
                )
            }
        }
    }
}

/*
 * Shows the two monthly recurrence options as stacked rows, and tapping one sends onDraft a copy
 * of the draft with that choice.
 */
/*
 * Monthly recurrence rows, which list the day-of-month and ordinal-weekday choices.
 */
@Composable
private fun MonthlyRows(draft: RecurringDraft, area: String, onDraft: (RecurringDraft) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping replaces only the monthly field, so the rest of the draft is kept.
        MonthlyRow(
            draft.dayOfMonthPhrase,
            draft.monthly == MonthlyChoice.DAY_OF_MONTH,
            area,
            "date",
        ) { onDraft(draft.copy(monthly = MonthlyChoice.DAY_OF_MONTH)) }

        // Both rows test the same field against different values, so at most one flag is true.
        MonthlyRow(
            draft.ordinalWeekdayPhrase,
            draft.monthly == MonthlyChoice.ORDINAL_WEEKDAY,
            area,
            "weekday",
        ) { onDraft(draft.copy(monthly = MonthlyChoice.ORDINAL_WEEKDAY)) }
    }
}

/*
 * Draws one full-width, tappable row for a monthly repeat day; a tap calls onClick and reports the
 * fixed action "choose_repeat_month_day" with the given area and value, and the selected flag
 * changes the row's fill, text and spoken state.
 */
// One selectable month-day row, styled as a radio button.
@Composable
private fun MonthlyRow(
    phrase: String,
    selected: Boolean,
    area: String,
    value: String,
    onClick: () -> Unit,
) {
    // Default locale drives the first-letter capitalization below, so "on day 3" shows as "On day
    // 3" under the user's casing rules.
    val locale = Locale.getDefault()
    // Both strings are read here because stringResource is composable and cannot run inside the
    // semantics lambda.
    val selectedText = stringResource(Res.string.a11y_selected)
    val notSelectedText = stringResource(Res.string.a11y_not_selected)

    // Selected rows get the sage fill; the others blend with the surface.
    val rowBg = if (selected) Theme.sage else Theme.surface
    // Background comes before padding, so the rounded fill and click target span the whole row of
    // at least 44dp, not just the text.
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 44.dp)
        .background(rowBg, RoundedCornerShape(12.dp))
        .trackedClickable(
            area = area,
            button = "choose_repeat_month_day",
            value = value,
            role = Role.RadioButton,
            onClick = onClick,
        )
        .semantics { stateDescription = if (selected) selectedText else notSelectedText }
        .padding(vertical = 4.dp)

    // Center inside full row width
    Box(modifier = rowModifier, contentAlignment = Alignment.Center) {
        // Colour and weight repeat the selection cue, so it does not rest on the fill colour
        // alone.
        Text(
            text = phrase.replaceFirstChar { it.uppercase(locale) },
            color = if (selected) Theme.accent else Theme.ink,
            fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
        )
    }
}

/*
 * Shows whether a repeating draft ends never or on a date. Tapping the row opens a dropdown whose
 * items come from endsRowsMenu. Changes to the draft flow out only through onDraft, and the date
 * row appears only when the draft holds an end date.
 */
// Draws the row that chooses when a repeating plan ends, with its dropdown,
// and the date row when the plan ends on a date.
@Composable
private fun EndsRows(draft: RecurringDraft, area: String, onDraft: (RecurringDraft) -> Unit) {
    // Menu visibility is local remembered state, so it starts closed whenever this row enters
    // composition.
    val endsOpen = remember { mutableStateOf(false) }
    val endsLabel = stringResource(Res.string.repeat_ends)
    val never = stringResource(Res.string.plan_never)
    val onDate = stringResource(Res.string.repeat_on_date)
    // A null endsOn means the plan never ends. Any date selects the on-date label.
    val endsValue = if (draft.endsOn != null) onDate else never
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box {
            Box(
                modifier =
                Modifier.trackedClickable(area, "open_repeat_end", role = Role.Button) {
                    endsOpen.value = true
                }.semantics(mergeDescendants = true, properties = endsRowsSemantics(endsLabel, endsValue)),
            ) {
                LabeledRow(label = endsLabel) {
                    endsRowsValueContent(endsValue)
                }
            }
            // Placing the menu in the same Box as the row makes it open next to the row.
            DropdownMenu(
                expanded = endsOpen.value,
                onDismissRequest = { endsOpen.value = false },
                containerColor = Theme.surface,
            ) {
                // The menu gets endsOpen so its items can close it, and gets the same two labels
                // the row shows.
                endsRowsMenu(area, onDraft, draft, endsOpen, never, onDate)
            }
        }
        // Setting endsOn back to null removes this date row on the next recomposition.
        draft.endsOn?.let { endDate ->
            LabeledRow(label = stringResource(Res.string.repeat_date)) {
                endsRowsDateContent(endDate, area, draft, onDraft)
            }
        }
    }
}

/*
 * Draws a stepper row for a recurring draft's interval: a minus button, the interval described in
 * words, and a plus button. Each tap never changes the draft in place but passes a copy with the
 * adjusted interval to onDraft, so the caller holds the state and must pass the new draft back for
 * the row to update.
 */
// The interval row: a strip with a minus button, the interval text and a plus button.
@Composable
private fun IntervalRow(draft: RecurringDraft, area: String, onDraft: (RecurringDraft) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .background(Theme.surface, RoundedCornerShape(12.dp)).padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The condition interval > 1 keeps decreases from going below 1: at 2, one tap emits a
        // copy with interval 1.
        StepButton("−", "Fewer", area, "down", draft.interval > 1) {
            onDraft(draft.copy(interval = draft.interval - 1))
        }
        val text = RecurrenceWords.interval(draft.frequency, draft.interval)
        // weight(1f) gives the text all the width the two buttons leave, which pushes the plus
        // button to the row's end.
        Text(
            text, Modifier.weight(1f), color = Theme.ink,
            fontSize = 16.sp, textAlign = TextAlign.Center,
        )
        // The condition interval < 99 caps the value at 99: at 98, one tap emits a copy with
        // interval 99.
        StepButton("+", stringResource(Res.string.a11y_more), area, "up", draft.interval < 99) {
            onDraft(draft.copy(interval = draft.interval + 1))
        }
    }
}

/*
 * Builds the scrolling body of the popup for editing a recurring draft: a top bar with a clear
 * action, rows picked by the draft's preset, an optional summary, an optional stop button, and a
 * Done button. The draft is never changed in place; every edit goes out as a new draft through
 * onDraft. The two MutableState flags belong to the caller: editing is written from the repeat
 * row's handler, and confirmingStop is only ever set to true here.
 */
/**
 * Extends ColumnScope because the inner column needs weight, which only a parent Column provides.
 */
@Composable
private fun ColumnScope.recurringPopupBody(
    area: String,
    draft: RecurringDraft,
    onDraft: (RecurringDraft) -> Unit,
    onDone: () -> Unit,
    onStopRepeating: (() -> Unit)?,
    editing: MutableState<Boolean>,
    confirmingStop: MutableState<Boolean>,
) {
    val title = stringResource(Res.string.plan_recurring_title)
    // Clearing sends a copy with its first constructor property, the preset, set to null; the
    // clear control shows only while the draft is on.
    FormTopBar(title, area, "clear_recurring", { onDraft(draft.copy(null)) }, draft.isOn)
    // With weight(1f, fill = false) the column takes no more than the space left over, so long
    // content scrolls instead of pushing the Done button off the popup.
    Column(
        modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The chooser is given the caller's editing flag.
        RepeatRow(draft, area, RecurringPresetChooser(draft, onDraft, editing))
        val preset = draft.preset
        // The chips get an index from the ISO day number (Monday 1 to Sunday 7): Sunday 7 % 7 + 1
        // = 1, Monday 1 % 7 + 1 = 2, Saturday 6 % 7 + 1 = 7.
        if (preset == RecurrencePreset.WEEKLY || preset == RecurrencePreset.EVERY_TWO_WEEKS) {
            // Start day as a Sunday-first index (1 = Sunday).
            WeekdayChips(
                draft.weekdays,
                draft.start.dayOfWeek.value % 7 + 1,
                area,
            ) { onWeekdaysChanged(onDraft, draft, it) }
        }
        // Multi-month presets get the same rows as Monthly.
        if (preset == RecurrencePreset.MONTHLY || preset == RecurrencePreset.EVERY_THREE_MONTHS ||
            preset == RecurrencePreset.EVERY_SIX_MONTHS
        ) {
            MonthlyRows(draft, area) { onMonthlyChanged(onDraft, it) }
        }
        // Date + time pickers and the "Ends" rows apply whenever repeating is on.
        if (draft.isOn) {
            LabeledRow(stringResource(Res.string.repeat_date)) {
                repeatDateContent(draft, area, onDraft)
            }
            LabeledRow(stringResource(Res.string.repeat_time)) {
                repeatTimeContent(draft, area, onDraft)
            }
            EndsRows(draft, area, onDraft)
        }
        // A null summary shows no text at all.
        draft.summary?.let {
            Text(
                it, modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp),
                color = Theme.inkSoft, fontSize = 13.sp, textAlign = TextAlign.Center,
            )
        }
        // Shown only when stopping is possible; asks for confirmation first.
        if (onStopRepeating != null) {
            // Tapping only sets confirmingStop; onStopRepeating is never called in this body, and
            // its nullness alone decides whether the button shows.
            Box(
                modifier = Modifier.padding(top = 6.dp).fillMaxWidth().heightIn(min = 48.dp)
                    .background(Theme.surface, RoundedCornerShape(12.dp))
                    .trackedClickable(area, "stop_repeating", role = Role.Button) { confirmingStop.value = true }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) { Text(stringResource(Res.string.repeat_turn_off), color = Theme.ink, fontSize = 16.sp, textAlign = TextAlign.Center) }
        }
    }

    // Placed outside the scrolling column, so Done stays at the bottom of the popup whatever the
    // scroll position.
    PopupDone(stringResource(Res.string.action_done), area, "done_recurring", onDone)
}

/*
 * Shows a popup for editing a custom repeat rule held in a RecurringDraft. The popup keeps no
 * draft state of its own: each control builds a changed copy of the draft and hands it to onDraft,
 * and the caller must pass that copy back for the screen to update. The chosen frequency decides
 * which extra section appears, weekday chips for weekly or month rows for monthly. Every control
 * gets the same area string together with its own identifier.
 */
/**
 * The area is forwarded to the top bar, every row and the Done button, so all controls in the
 * popup share it.
 */
@Composable
private fun CustomRepeatPopup(
    draft: RecurringDraft,
    onDraft: (RecurringDraft) -> Unit,
    area: String,
    onDone: () -> Unit,
) {
    Overlay(onDone) {
        PopupCard(maxWidth = 460.dp) {
            FormTopBar(stringResource(Res.string.repeat_custom_title), area, "cancel", onDone, showsClose = true)
            // Weight with fill = false lets the scrolling form shrink to its content, and it never
            // takes more than the space the card has left, so the Done button below stays
            // reachable.
            Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                FormSection(stringResource(Res.string.repeat_frequency)) { FrequencyRow(draft, area) { onDraft(it) } }
                FormSection(stringResource(Res.string.repeat_every)) { IntervalRow(draft, area) { onDraft(it) } }
                if (draft.frequency == RecurrenceFrequency.WEEKLY) {
                    // Worked example: a Monday start has dayOfWeek value 1, giving 1 % 7 + 1 = 2,
                    // while a Sunday has value 7, giving 0 + 1 = 1.
                    FormSection(stringResource(Res.string.repeat_on)) {
                        // Fallback when no day is selected: the start date's weekday, counted from Sunday = 1.
                        WeekdayChips(draft.weekdays, draft.start.dayOfWeek.value % 7 + 1, area) { onDraft(draft.copy(weekdays = it)) }
                    }
                }
                // A daily rule shows only the frequency and interval rows. Switching frequency
                // keeps the old weekdays in the draft, because FrequencyRow copies only the
                // frequency field.
                if (draft.frequency == RecurrenceFrequency.MONTHLY) {
                    FormSection(stringResource(Res.string.repeat_on)) { MonthlyRows(draft, area) { onDraft(it) } }
                }
                // Nothing is drawn when the draft has no summary.
                draft.summary?.let { Text(it, fontSize = 13.sp, color = Theme.inkSoft, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) }
            }
            PopupDone(stringResource(Res.string.action_done), area, "done_custom_repeat", onDone)
        }
    }
}

/**
 * The open flag is local to this row and controls only whether the menu is showing. Picking an
 * option sends a draft copy in which only frequency has changed.
 */
@Composable
private fun FrequencyRow(draft: RecurringDraft, area: String, onChange: (RecurringDraft) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val opts = listOf(RecurrenceFrequency.DAILY to stringResource(Res.string.repeat_frequency_daily),
        RecurrenceFrequency.WEEKLY to stringResource(Res.string.repeat_frequency_weekly),
        RecurrenceFrequency.MONTHLY to stringResource(Res.string.repeat_frequency_monthly))
    val label = stringResource(Res.string.repeat_frequency)
    // A frequency outside the three listed options finds no match, so the closed menu shows the
    // monthly label.
    val valueText = opts.firstOrNull { it.first == draft.frequency }?.second ?: stringResource(Res.string.repeat_frequency_monthly)
    Box {
        // The label and current value are exposed as the content and state descriptions, so
        // assistive tools read both the field and its selection.
        Box(modifier = Modifier.trackedClickable(area, "select_repeat_frequency") { open = true }
            .semantics { contentDescription = label; stateDescription = valueText },
            contentAlignment = Alignment.CenterStart) { MenuValue(valueText) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            opts.forEach { (freq, lab) ->
                DropdownMenuItem(text = { Text(lab) }, onClick = tracked(area, "option_repeat_frequency", freq.name) { onChange(draft.copy(frequency = freq)); open = false })
            }
        }
    }
}

/*
 * Builds the items of the dropdown for choosing how often a recurring draft repeats. Each
 * frequency gets a click handler wrapped by tracked, which closes the menu through the shared
 * expanded state and hands the caller a copy of the draft with that frequency. The draft's current
 * frequency is marked with a check icon.
 */
/** Element id tracked when a repeat frequency is picked. */
private const val CHOOSE_REPEAT_FREQUENCY = "choose_repeat_frequency"

/**
 * Items of the repeat-frequency dropdown. Picking one closes the menu and
 * updates the draft's frequency; the current frequency shows a check icon.
 */
@Composable
private fun ColumnScope.frequencyMenuContent(
    draft: RecurringDraft,
    area: String,
    onDraft: (RecurringDraft) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // Items follow the enum's declaration order, and frequencyNames must hold a key for every
    // entry, since getValue throws on a missing one.
    RecurrenceFrequency.entries.forEach { frequency ->
        val select = tracked(area, CHOOSE_REPEAT_FREQUENCY, frequency.wireName) {
            // Picking the frequency that is already current still closes the menu and still sends
            // a fresh copy to onDraft.
            expanded.value = false
            onDraft(draft.copy(frequency = frequency))
        }
        DropdownMenuItem(
            text = { Text(stringResource(frequencyNames.getValue(frequency)), color = Theme.ink) },
            onClick = select,
            modifier = Modifier.heightIn(min = 44.dp),
            leadingIcon = {
                if (frequency == draft.frequency) {
                    // The null content description leaves the icon without a spoken label, so the
                    // item's text alone names the frequency.
                    Icon(Icons.Filled.Check, null, tint = Theme.accent)
                } else {
                    // Keeps unchecked items aligned with the checked one.
                    Box(Modifier.size(24.dp))
                }
            },
        )
    }
}

// Glyph-only step control; `description` is what accessibility services announce.
@Composable
private fun StepButton(
    glyph: String,
    description: String,
    area: String,
    value: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // A fixed 44dp box forms the touch target. Tracking always reports the target
    // "change_repeat_interval", with the caller's value attached.
    val clickable = Modifier.size(44.dp).trackedClickable(
        area = area,
        button = "change_repeat_interval",
        value = value,
        enabled = enabled,
        role = Role.Button,
        onClick = onClick,
    )
    // mergeDescendants is false, and the properties lambda is remembered per description, so the
    // same lambda is reused until the description changes.
    Box(
        modifier = clickable.semantics(mergeDescendants = false, properties = remember(description) {
            { semantics: SemanticsPropertyReceiver ->
                semantics.contentDescription = description
            }
        }),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph stays visible when disabled but is drawn in a faded soft ink, so only its
        // colour shows the state.
        Text(
            glyph,
            color = if (enabled) Theme.accent else Theme.inkSoft.copy(alpha = 0.4f),
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** A card for a popup: the surface, rounded, at most [maxWidth] wide and [MAX_SHEET_HEIGHT] tall. */
@Composable
internal fun PopupCard(maxWidth: Dp, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.padding(24.dp).widthIn(max = maxWidth).heightIn(max = MAX_SHEET_HEIGHT)
            .background(Theme.background, RoundedCornerShape(16.dp)).padding(bottom = 12.dp),
        content = content,
    )
}

/** The full-width button that closes a popup. */
@Composable
internal fun PopupDone(text: String, area: String, tag: String, onDone: () -> Unit) {
    Button(
        onClick = tracked(area, tag, onClick = onDone),
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().heightIn(min = 46.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
    ) { Text(text) }
}

/** A row with [label] at the start and its value at the end. */
@Composable
internal fun LabeledRow(label: String, value: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).background(Theme.surface, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = Theme.ink, fontSize = 16.sp)
        value()
    }
}

/** The sheet's tallest height. */
private val MAX_SHEET_HEIGHT: Dp = 640.dp

private fun repeatRowOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setRepeatRowOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun repeatRowSemantics(field: String, value: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = field
    receiver.stateDescription = value
}

@Composable
private fun repeatRowLabelContent(value: String) = MenuValue(value)

/** The presets of the repeat menu; the current one is checked. */
@Composable
private fun repeatRowMenuContent(
    unset: String,
    area: String,
    onChoose: (RecurrencePreset) -> Unit,
    open: MutableState<Boolean>,
    draft: RecurringDraft,
) {
    presetNames.forEach { (preset, name) ->
        DropdownMenuItem(
            text = { Text(stringResource(name), color = Theme.ink) },
            onClick = tracked(area, "choose_repeat", preset.name) { setRepeatRowOpen(open, false); onChoose(preset) },
            leadingIcon = { if (preset == draft.preset) Icon(Icons.Filled.Check, null, tint = Theme.accent) else Box(Modifier.size(24.dp)) },
        )
    }
}

private fun onWeekdaysChanged(onDraft: (RecurringDraft) -> Unit, draft: RecurringDraft, days: Set<Int>) =
    onDraft(draft.copy(weekdays = days))

private fun onMonthlyChanged(onDraft: (RecurringDraft) -> Unit, draft: RecurringDraft) = onDraft(draft)

/** Steps the start day; a repeat cannot start before today. */
@Composable
private fun repeatDateContent(draft: RecurringDraft, area: String, onDraft: (RecurringDraft) -> Unit) {
    DayStepper(draft.start.toLocalDate(), area, "start", LocalDate.now()) { onDraft(draft.copy(start = draft.start.with(it))) }
}

/** Steps the start time by the hour and by five minutes. */
@Composable
private fun repeatTimeContent(draft: RecurringDraft, area: String, onDraft: (RecurringDraft) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        StepButton("−", "Earlier", area, "time_down", true) { onDraft(draft.copy(start = draft.start.minusMinutes(5))) }
        Text(plannedCheckInClock(draft.start.toLocalTime(), Locale.getDefault()), color = Theme.accent, fontSize = 16.sp)
        StepButton("+", "Later", area, "time_up", true) { onDraft(draft.copy(start = draft.start.plusMinutes(5))) }
    }
}

/** A date with a step back and a step forward, never before [earliest]. */
@Composable
private fun DayStepper(day: LocalDate, area: String, value: String, earliest: LocalDate, onDay: (LocalDate) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        StepButton("−", "Earlier", area, "${value}_down", day.isAfter(earliest)) { onDay(day.minusDays(1)) }
        Text(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(day), color = Theme.accent, fontSize = 16.sp)
        StepButton("+", "Later", area, "${value}_up", true) { onDay(day.plusDays(1)) }
    }
}

private fun endsRowsSemantics(label: String, value: String): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = label
    stateDescription = value
}

@Composable
private fun endsRowsValueContent(value: String) = MenuValue(value)

/** Never, or on a date, which starts a month after the first repeat. */
@Composable
private fun endsRowsMenu(
    area: String,
    onDraft: (RecurringDraft) -> Unit,
    draft: RecurringDraft,
    open: MutableState<Boolean>,
    never: String,
    onDate: String,
) {
    DropdownMenuItem(text = { Text(never) }, onClick = tracked(area, "choose_repeat_end", "never") {
        open.value = false
        onDraft(draft.copy(endsOn = null))
    })
    DropdownMenuItem(text = { Text(onDate) }, onClick = tracked(area, "choose_repeat_end", "date") {
        open.value = false
        onDraft(draft.copy(endsOn = draft.endsOn ?: draft.start.toLocalDate().plusMonths(1)))
    })
}

@Composable
private fun endsRowsDateContent(endDate: LocalDate, area: String, draft: RecurringDraft, onDraft: (RecurringDraft) -> Unit) {
    DayStepper(endDate, area, "end", draft.start.toLocalDate()) { onDraft(draft.copy(endsOn = it)) }
}
