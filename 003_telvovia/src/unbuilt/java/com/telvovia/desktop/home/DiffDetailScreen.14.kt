/*
 * Builds the pieces of the date and time pickers used when editing an entry's moment, plus a
 * filter for typed money amounts. Each confirm button reads its picker's state and merges the
 * choice into the current local date-time. It then passes the result, capped at the present
 * moment, to the caller's callback and clears the shared visibility flag that keeps its dialog
 * open. Cancel buttons only clear that flag. Every button click is wrapped in a tracked action
 * under the "diff_edit" group with its own event name.
 */
package com.telvovia.desktop.home

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.tracked
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime

/**
 * Reads the flag that controls whether the time dialog is shown, the counterpart of writeShowTime.
 */
private fun readShowTime(showTime: MutableState<Boolean>): Boolean = showTime.value

/**
 * Setting this to false is how the time confirm and cancel buttons close their dialog.
 */
private fun writeShowTime(showTime: MutableState<Boolean>, value: Boolean) { showTime.value = value }

/**
 * Caps a picked moment at the present, so picking today with a later hour or a future day yields
 * the current instant instead.
 */
private fun clampToNow(instant: Instant): Instant {
  val now = Instant.now()
  return if (instant > now) now else instant
}

/**
 * Apply the chosen calendar date to the current instant, keeping the local time-of-day. The picker
 * reports the date as UTC midnight, so its year-month-day is read back in UTC and grafted onto
 * [local]'s own zone and time. The result is never later than now.
 */
@Composable
private fun dateConfirmButton(
  state: DatePickerState,
  onPicked: (Instant) -> Unit,
  local: ZonedDateTime,
  showDate: MutableState<Boolean>,
) {
  TextButton(
    onClick = tracked("diff_edit", "confirm_date") {
      // With no day selected, nothing is reported, but the dialog below still closes.
      state.selectedDateMillis?.let { millis ->
        val day = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
        // For example, a picker value of midnight UTC on day D with local at 18:30 in +02:00 gives
        // D at 18:30 +02:00, whatever the offset.
        val instant = local.with(day).toInstant()
        onPicked(clampToNow(instant))
      }
      // Runs after the callback, so the dialog closes whether or not a day was picked.
      writeShowDate(showDate, false)
    },
  ) { Text("OK") }
}

@Composable
private fun dateCancelButton(showDate: MutableState<Boolean>) {
  TextButton(
    onClick = tracked("diff_edit", "cancel_date") { writeShowDate(showDate, false) },
  ) { Text("Cancel") }
}

@Composable
private fun datePickerContent(state: DatePickerState) {
  DatePicker(state = state, colors = DatePickerDefaults.colors(containerColor = Theme.surface))
}

@Composable
private fun timeConfirmButton(
  onPicked: (Instant) -> Unit,
  local: ZonedDateTime,
  state: TimePickerState,
  showTime: MutableState<Boolean>,
) {
  TextButton(
    onClick = tracked("diff_edit", "confirm_time") {
      // Keeps local's date and zone, takes hour and minute from the picker and sets seconds and
      // nanos to zero, so 14:05:37 becomes 14:05:00.
      onPicked(clampToNow(local.with(LocalTime.of(state.hour, state.minute)).toInstant()))
      writeShowTime(showTime, false)
    },
  ) { Text("OK") }
}

@Composable
private fun timeCancelButton(showTime: MutableState<Boolean>) {
  TextButton(
    onClick = tracked("diff_edit", "cancel_time") { writeShowTime(showTime, false) },
  ) { Text("Cancel") }
}

/** The Material time picker, coloured from the app theme. */
@Composable
private fun timePickerContent(state: TimePickerState) {
  // One faint accent tint shared by the dial and the selected period and time fields.
  val pale = Theme.accent.copy(alpha = 0.14f)
  TimePicker(
    state = state,
    colors =
      TimePickerDefaults.colors(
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

/**
 * Keep only digits, '.', ',' and the locale's grouping mark from the typed text before passing it
 * on to [onChange].
 */
private fun amountEntryFilter(onChange: (String) -> Unit, new: String) {
  // Each character is compared as a string because groupingMark is a String, so a single-character
  // mark such as a space is kept.
  onChange(new.filter { it.isDigit() || it == '.' || it == ',' || it.toString() == MoneyFormatting.groupingMark })
}
