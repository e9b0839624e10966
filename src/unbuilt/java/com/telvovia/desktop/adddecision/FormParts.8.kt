/*
 * Renders the planned check-in moment as two pill buttons, one for its date and one for its time,
 * each opening a picker dialog. The chosen instant arrives as `picked` and is viewed in `zone`.
 * Confirming a picker builds a new Instant through the two helpers, which change only the picked
 * half and keep the other half from `local`. The new Instant goes back to the caller through
 * `onPick`, so the caller owns the value and passes it back in. Local `dialog` state decides which
 * picker, if any, is shown.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.plannedCheckInClock
import com.telvovia.desktop.support.plannedCheckInDate
import com.telvovia.desktop.support.tracked

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

/** Apply a date pick (start of that UTC day) onto the current local time of day. */
private fun applyPlannedDatePick(
    dateMillis: Long,
    local: ZonedDateTime,
    zone: ZoneId,
): Instant {
    // DatePicker millis mark midnight UTC of the chosen day, so they must be read in UTC; reading
    // them in a zone west of UTC would land on the evening before and move the date back by one.
    val pickedDay = Instant.ofEpochMilli(dateMillis).atZone(ZoneOffset.UTC).toLocalDate()
    // The time of day comes from `local`. If that wall time falls in a daylight-saving gap on the
    // new day, ZonedDateTime.of moves it later by the gap length.
    return ZonedDateTime
        .of(pickedDay, local.toLocalTime(), zone)
        .toInstant()
}

/** Apply a time pick onto the current local calendar date. */
private fun applyPlannedTimePick(
    state: TimePickerState,
    local: ZonedDateTime,
    zone: ZoneId,
): Instant =
    ZonedDateTime
        .of(local.toLocalDate(), LocalTime.of(state.hour, state.minute), zone)
        .toInstant()

// ─────────────────────────────── building blocks ───────────────────────────────
/**
 * Compact inputs for the planned check-in: the date and time shown as outlined pill buttons
 * that tap through to date/time pickers (DatePickerDialog / an AlertDialog-hosted TimePicker).
 */
@Composable
fun PickedTimeButtons(
    picked: Instant,
    zone: ZoneId,
    trackArea: String,
    onPick: (Instant) -> Unit,
) {
    // Holds which picker is open, or null for none; every confirm and dismiss path sets it back to
    // null.
    var dialog by remember { mutableStateOf<PickDialog?>(null) }
    // Recomputed from `picked` on each recomposition, so both pickers start from, and keep the
    // untouched half of, the caller's current value.
    val local = picked.atZone(zone)
    val locale = Locale.getDefault()
    // Keyed on the date and locale, so the label is only reformatted when one of them changes; the
    // time label below works the same way.
    val dateText = remember(local.toLocalDate(), locale) { plannedCheckInDate(local.toLocalDate(), locale) }
    val timeText = remember(local.toLocalTime(), locale) { plannedCheckInClock(local.toLocalTime(), locale) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
    ) {
        listOf(
            PickDialog.DATE to dateText,
            PickDialog.TIME to timeText,
        ).forEach { (kind, text) ->
            val action = kind.name.lowercase()
            OutlinedButton(
                onClick =
                    tracked(trackArea, "open_check_in_picker", action) {
                        dialog = kind
                    },
                modifier = Modifier.heightIn(min = 44.dp),
                shape = RoundedCornerShape(50),
                border = BorderStroke(1.dp, Theme.accent),
            ) {
                Text(
                    text,
                    color = Theme.accent,
                    fontFamily = Theme.Inter,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }

    // Each picker's state is remembered inside its own branch, so closing a dialog drops it and
    // reopening starts again from `local`.
    when (dialog) {
        null -> {}
        PickDialog.DATE -> {
            val state =
                rememberDatePickerState(
                    initialSelectedDateMillis =
                        local.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
                )
            DatePickerDialog(
                onDismissRequest = { dialog = null },
                confirmButton = {
                    trackedTextButton(trackArea, "check_in_date_confirm", {
                        // selectedDateMillis is null when no day is selected; then onPick is not
                        // called.
                        state.selectedDateMillis?.let { millis ->
                            onPick(applyPlannedDatePick(millis, local, zone))
                        }
                        dialog = null
                    }) {
                        Text("OK", color = Theme.accent, fontFamily = Theme.Inter, fontWeight = FontWeight.SemiBold)
                    }
                },
                dismissButton = {
                    trackedTextButton(trackArea, "check_in_date_dismiss", { dialog = null }) {
                        Text("Dismiss", color = Theme.textBody, fontFamily = Theme.Inter, fontWeight = FontWeight.SemiBold)
                    }
                },
                colors = DatePickerDefaults.colors(containerColor = Theme.surface),
            ) {
                DatePicker(state = state, showModeToggle = false)
            }
        }
        PickDialog.TIME -> {
            val is24Hour =
                remember(locale) {
                    // A null date style yields the locale's short time-only pattern. An 'H' (hour
                    // 0 to 23) marks a 24-hour clock; a pattern such as "h:mm a" has only 'h' and
                    // gives a 12-hour picker.
                    DateTimeFormatterBuilder
                        .getLocalizedDateTimePattern(null, FormatStyle.SHORT, IsoChronology.INSTANCE, locale)
                        .contains('H')
                }
            val state =
                rememberTimePickerState(
                    initialHour = local.hour,
                    initialMinute = local.minute,
                    is24Hour = is24Hour,
                )
            AlertDialog(
                onDismissRequest = { dialog = null },
                confirmButton = {
                    trackedTextButton(trackArea, "check_in_time_confirm", {
                        // Reads the hour and minute from the picker state at confirm time, then
                        // keeps the date from `local`.
                        onPick(applyPlannedTimePick(state, local, zone))
                        dialog = null
                    }) {
                        Text("OK", color = Theme.accent, fontFamily = Theme.Inter, fontWeight = FontWeight.SemiBold)
                    }
                },
                dismissButton = {
                    trackedTextButton(trackArea, "check_in_time_dismiss", { dialog = null }) {
                        Text("Dismiss", color = Theme.textBody, fontFamily = Theme.Inter, fontWeight = FontWeight.SemiBold)
                    }
                },
                text = { TimePicker(state = state) },
                containerColor = Theme.surface,
            )
        }
    }
}
