/*
 * Edits an Instant as a local date and time in the given zone: it formats the zoned value onto two
 * equal buttons and opens a date or time dialog when one is clicked. Two remembered flags,
 * showDate and showTime, carry control from the buttons to the dialogs. The dialog button helpers
 * receive the flag, the current local value and onPicked, so a confirmed choice reaches the caller
 * as an Instant. Button clicks pass through tracked under "diff_edit" before the flag is set.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.tracked
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

// Shows a date and a time as outlined buttons; each opens the date or time picker dialog.
@OptIn(
    ExperimentalMaterial3Api::class,
)
@Composable
private fun DateWell(
    at: Instant,
    zone: ZoneId,
    onPicked: (Instant) -> Unit,
) {
    // All text and dialog seeds come from this zoned value, so a change of zone alone also changes
    // what is shown.
    val local = at.atZone(zone)
    val showDate = remember { mutableStateOf(false) }
    val showTime = remember { mutableStateOf(false) }

    // Keyed on local so formatting reruns only when the instant or zone changes; MEDIUM gives
    // locale-dependent text.
    val dateText = remember(local) {
        local.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }
    val timeText = remember(local) {
        // Non-breaking space keeps the time and its AM/PM marker on one line.
        local.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)).replace(' ', '\u00A0')
    }

    // A height of IntrinsicSize.Min together with fillMaxHeight on each button makes both buttons
    // as tall as the taller label, and never shorter than 48dp.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each label is paired with its flag so one loop emits both buttons, the date button
        // first.
        listOf(true to dateText, false to timeText).forEach { (isDate, text) ->
            val setShow = remember(isDate) {
                {
                    if (isDate) {
                        showDate.value = true
                    } else {
                        showTime.value = true
                    }
                }
            }
            // The click goes through tracked with an action name chosen by isDate, then runs
            // setShow.
            OutlinedButton(
                onClick = tracked(
                    "diff_edit",
                    if (isDate) "open_date_picker" else "open_time_picker",
                    onClick = setShow,
                ),
                modifier = Modifier.weight(1f).fillMaxHeight().defaultMinSize(minHeight = 48.dp),
                shape = RoundedCornerShape(50),
                border = BorderStroke(1.dp, Theme.accent),
                content = { dateWellButtonLabel(text) },
            )
        }
    }

    // The dialog stays composed only while the flag is true; the helpers get showDate so they can
    // clear it.
    if (showDate.value) {
        // Today's start in UTC millis; later days are not selectable.
        val todayUtcMillis = remember {
            // This is the local date at midnight UTC, the form the picker uses for days. For
            // example, 21:00 on the 10th in UTC-5 gives 00:00Z on the 10th.
            LocalDate.now(zone).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        }
        // The preselected day is also the local date at UTC midnight, so it matches dateText
        // rather than the instant's UTC date.
        val dateState = rememberDatePickerState(
            initialSelectedDateMillis = local.toLocalDate()
                .atStartOfDay(ZoneOffset.UTC)
                .toInstant()
                .toEpochMilli(),
            selectableDates = object : SelectableDates {
                // Both sides are UTC midnights, so an equal value is today and can still be
                // selected.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    utcTimeMillis <= todayUtcMillis
            },
        )
        // Dismissing only clears the flag and never calls onPicked.
        val dismiss = remember { { showDate.value = false } }
        DatePickerDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                dateConfirmButton(dateState, onPicked, local, showDate)
            },
            dismissButton = { dateDismissButton(showDate) },
            colors = DatePickerDefaults.colors(containerColor = Theme.surface),
        ) { dateContent(dateState) }
    }

    if (showTime.value) {
        // The dial starts at the shown local hour and minute, and is24HourClock chooses the dial
        // format.
        val timeState = rememberTimePickerState(
            initialHour = local.hour,
            initialMinute = local.minute,
            is24Hour = is24HourClock(),
        )
        val surface = Theme.surface
        val dismiss = remember { { showTime.value = false } }
        // The time dialog is an AlertDialog with the picker in its text slot, and dismissing it
        // only hides it.
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { timeConfirmButton(onPicked, local, timeState, showTime) },
            dismissButton = { timeDismissButton(showTime) },
            text = { timeContent(timeState) },
            containerColor = surface,
        )
    }
}
