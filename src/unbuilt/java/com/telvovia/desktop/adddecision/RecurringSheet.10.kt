/*
 * Renders a recurrence editor: a compact field that shows a summary of a RecurringDraft and opens
 * a popup, and the popup itself, which edits that draft. The draft is never changed in place; each
 * control builds a new draft with copy and passes it to onDraft. The caller owns the state and
 * must recompose with the returned draft, since every handler copies from the draft it was
 * composed with. The chosen preset decides which extra section appears. Every interactive control
 * receives the same area plus its own target string.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.plan_never
import com.telvovia.desktop.generated.resources.plan_repeat_custom
import com.telvovia.desktop.generated.resources.plan_repeat_day
import com.telvovia.desktop.generated.resources.plan_repeat_day_of_month
import com.telvovia.desktop.generated.resources.plan_repeat_days
import com.telvovia.desktop.generated.resources.plan_repeat_plan
import com.telvovia.desktop.support.trackedClickable
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import org.jetbrains.compose.resources.stringResource

/**
 * Shows the recurrence collapsed to one value box. Tapping it calls onOpen; the field does not
 * open the popup itself.
 */
@Composable
fun RecurringField(draft: RecurringDraft, area: String, onOpen: () -> Unit) {
    val label = draft.label
    // When recurrence is off, the box shows the "never" string rather than shortSummary. isOn is
    // also passed through to FormValueBox.
    FormValueBox(
        if (draft.isOn) draft.shortSummary else stringResource(Res.string.plan_never),
        area,
        "open_recurring",
        label,
        draft.isOn,
        onOpen,
    )
}

@Composable
fun RecurringPopup(draft: RecurringDraft, area: String, onDraft: (RecurringDraft) -> Unit) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Changing the preset copies only the preset. Weekly days, interval, unit and monthly
        // settings stay in the draft when the user switches between presets.
        PopupSection(Res.string.plan_repeat_plan) {
            SegmentedControl(
                selection = draft.preset,
                onChange = { preset -> onDraft(draft.copy(preset = preset)) },
                area = area,
                target = "choose_repeat_preset",
                valueFor = { it.stableValue },
            ) { Text(it.labelText, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }

        // Only Weekly, Custom and Monthly add a section; any other preset shows just the preset
        // row and the start pickers.
        when (draft.preset) {
            RecurrencePreset.Weekly ->
                PopupSection(Res.string.plan_repeat_days) {
                    // The selection is read from weeklyDays, but changes are written back through
                    // the days field of copy.
                    ChipsSelect(
                        options = DayOfWeek.entries,
                        selection = draft.weeklyDays,
                        onChange = { daysSelection -> onDraft(draft.copy(days = daysSelection)) },
                        area = area,
                        target = "choose_weekday",
                        valueFor = { it.stableValue },
                    ) {
                        Text(
                            it.shortLabelText,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

            RecurrencePreset.Custom ->
                PopupSection(Res.string.plan_repeat_custom) {
                    // The step result is clamped to 1..30. For example, 30 + 1 stays at 30 and 1 -
                    // 1 stays at 1.
                    StepValue(label = recurringIntervalLabel(draft), area = area, target = "change_repeat_interval") { delta ->
                        onDraft(draft.copy(interval = (draft.interval + delta).coerceIn(1, 30)))
                    }
                    ChipsSelect(
                        options = PlanRecurrenceUnit.entries,
                        selection = draft.unit,
                        onChange = { unit -> onDraft(draft.copy(unit = unit)) },
                        area = area,
                        target = "choose_repeat_unit",
                        valueFor = { it.stableValue },
                    ) {
                        // Each unit chip is labelled with the current interval as well as the
                        // unit, so the chip text can change as the interval steps.
                        Text(
                            unitLabel(it, draft.interval),
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

            RecurrencePreset.Monthly ->
                PopupSection(Res.string.plan_repeat_day) {
                    // The upper bound depends on the mode: 31 for plain day-of-month, and 28 once
                    // a position is chosen. For example, day 28 with a position set plus 1 gives
                    // 29, which is clamped to 28.
                    StepValue(label = ordinalSentenceCase(draft.monthlyDay), area = area, target = "change_monthly_day") { delta ->
                        val maxDay = if (draft.monthlyPosition == null) 31 else 28
                        onDraft(draft.copy(monthlyDay = (draft.monthlyDay + delta).coerceIn(1, maxDay)))
                    }
                    // The null option represents day-of-month mode. It is shown with nullLabel and
                    // tracked as "day_of_month".
                    ChipsSelect(
                        options = PlanRecurrenceOffsetPosition.entries,
                        selection = draft.monthlyPosition,
                        onChange = { position ->
                            onDraft(draft.copy(monthlyPosition = position, monthlyDay = if (position == null) 1 else 1))
                        },
                        nullLabel = stringResource(Res.string.plan_repeat_day_of_month),
                        area = area,
                        target = "choose_monthly_repeat_mode",
                        valueFor = { it?.stableValue ?: "day_of_month" },
                    ) {
                        Text(
                            monthlyPositionLabel(it, draft),
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

            else -> Unit
        }

        // Date and time edit the same start value separately. Each picker rebuilds start from the
        // picked part and the other part of the current draft.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val startDate = draft.start.toLocalDate()
            // today is read again on every recomposition and passed to the date pill.
            val today = LocalDate.now()
            DatePill(
                currentDate = startDate,
                area = area,
                target = "choose_repeat_start_date",
                today = today,
                onDatePicked = remember(onDraft, draft) {
                    { pickedDate: LocalDate ->
                        onDraft(draft.copy(start = pickedDate.atTime(draft.start.toLocalTime())))
                    }
                },
            )
            val startTime = draft.start.toLocalTime()
            TimePill(
                currentTime = startTime,
                area = area,
                target = "time_picker",
                onTimePicked = remember(onDraft, draft) {
                    { pickedTime: LocalTime ->
                        onDraft(draft.copy(start = draft.start.toLocalDate().atTime(pickedTime)))
                    }
                },
            )
        }
    }
}
