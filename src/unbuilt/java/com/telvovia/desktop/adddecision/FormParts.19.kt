/*
 * Builds the confirm and cancel buttons and the themed picker bodies for the date and time
 * dialogs, all sharing one MutableState that holds the open PickDialog. Every button ends by
 * writing null to that state, which is how the dialog closes. Confirm buttons merge the picked
 * part with the other part of the current local ZonedDateTime, resolve it in the given zone and
 * hand the result to onPick as an Instant. Each click handler is wrapped by tracked with the
 * caller's area and its own event name.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.tracked
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

// Private helpers behind the date and time buttons and pickers of the add-decision form.

private fun pickedDialog(dialog: MutableState<PickDialog?>): PickDialog? = dialog.value

/**
 * Every button in this file calls this with null, so it is the single path by which a picker
 * dialog closes.
 */
private fun setDialog(dialog: MutableState<PickDialog?>, value: PickDialog?) {
    dialog.value = value
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun confirmDateButton(
    trackArea: String,
    state: DatePickerState,
    onPick: (Instant) -> Unit,
    local: ZonedDateTime,
    zone: ZoneId,
    dialog: MutableState<PickDialog?>,
) = TextButton(
    onClick = tracked(trackArea, "confirm_check_in.date") {
        // When no day is selected, onPick is skipped but the dialog still closes.
        state.selectedDateMillis?.let { millis ->
            // The date picker reports the chosen day as midnight UTC.
            val date = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
            // Reading the millis in UTC rather than in zone keeps the calendar day, since midnight
            // UTC seen from a zone behind UTC falls on the previous day. The clock time comes from
            // local, so with local at 14:30 the result is 14:30 on the picked day in zone.
            val instant = date.atTime(local.toLocalTime()).atZone(zone).toInstant()
            onPick(instant)
        }
        setDialog(dialog, null)
    },
) { Text("OK") }

/**
 * Closes without calling onPick, so the caller's value is left unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun cancelDateButton(trackArea: String, dialog: MutableState<PickDialog?>) = TextButton(
    onClick = tracked(trackArea, "cancel_check_in.date") { setDialog(dialog, null) },
) { Text("Cancel") }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.datePickerContent(state: DatePickerState) {
    DatePicker(state = state, colors = DatePickerDefaults.colors(containerColor = Theme.surface))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun confirmTimeButton(
    trackArea: String,
    onPick: (Instant) -> Unit,
    local: ZonedDateTime,
    state: TimePickerState,
    zone: ZoneId,
    dialog: MutableState<PickDialog?>,
) = TextButton(
    onClick = tracked(trackArea, "confirm_check_in.time") {
        val time = LocalTime.of(state.hour, state.minute)
        // Only the hour and minute change, on local's date, and seconds drop to zero: local
        // 09:15:42 with a pick of 17:05 gives 17:05:00. A time that falls in a daylight-saving gap
        // is moved forward by atZone.
        onPick(LocalDate.from(local).atTime(time).atZone(zone).toInstant())
        setDialog(dialog, null)
    },
) { Text("OK") }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun cancelTimeButton(trackArea: String, dialog: MutableState<PickDialog?>) = TextButton(
    onClick = tracked(trackArea, "cancel_check_in.time") { setDialog(dialog, null) },
) { Text("Cancel") }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun timePickerContent(state: TimePickerState) {
    // One accent tint at 14% opacity is shared by the dial and the selected period and time fields
    // so they match.
    val pale = Theme.accent.copy(alpha = 0.14f)
    TimePicker(
        state = state,
        colors = TimePickerDefaults.colors(
            clockDialColor = pale,
            clockDialSelectedContentColor = Theme.onAccent,
            selectorColor = Theme.accent,
            periodSelectorBorderColor = Theme.hairline,
            periodSelectorSelectedContainerColor = pale,
            periodSelectorSelectedContentColor = Theme.accent,
            periodSelectorUnselectedContentColor = Theme.inkSoft,
            timeSelectorSelectedContainerColor = pale,
            timeSelectorUnselectedContainerColor = Theme.hairline,
            timeSelectorSelectedContentColor = Theme.accent,
            timeSelectorUnselectedContentColor = Theme.ink,
        ),
    )
}
