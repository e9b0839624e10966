/*
 * Renders a scrolling-wheel date and time picker sheet for planning a spend, with a
 * Cancel/title/Confirm header above the wheels. The chosen day index, hour and minute live in
 * Compose state, and each wheel's callback rewrites one of them. Hour is always kept as 0–23, even
 * when 12-hour wheels are shown, so those wheels translate to and from that form. Confirm hands
 * the current selection, the day list, the zone and the model to confirmPlanDate, while Cancel
 * runs restore.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.walkthrough_checkin
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

@Composable
private fun PlanDateSheetContent(
    model: FirstRunModel,
    zone: ZoneId,
    local: ZonedDateTime,
    onDismiss: () -> Unit,
    restore: () -> Unit,
) {
    // 12- or 24-hour shape, decided by whether the default Locale's short time pattern has an AM/PM marker.
    val is24 = !DateTimeFormatterBuilder
        .getLocalizedDateTimePattern(null, FormatStyle.SHORT, IsoChronology.INSTANCE, Locale.getDefault())
        .contains('a')
    // Computed once and kept while this sheet stays composed, so a later change of zone does not
    // move today.
    val today = remember { LocalDate.now(zone) }
    // Offers 365 days, from today (index 0) through today plus 364; a dayIndex is an offset into
    // this list.
    val days = remember { (0 until 365).map { today.plusDays(it.toLong()) } }
    val dayLabels = remember(days) {
        // Labels follow the default Locale, for example a weekday, short month and day of month.
        val f = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.getDefault())
        days.map { it.format(f) }
    }
    // initialised from the given local date-time, never before today — wheel-only, no typed input
    var dayIndex by remember {
        mutableIntStateOf(maxOf(0, ChronoUnit.DAYS.between(today, local.toLocalDate()).toInt()))
    }
    var hour by remember { mutableIntStateOf(local.hour) }
    var minute by remember { mutableIntStateOf(local.minute) }
    val hourItems = remember(is24) {
        if (is24) (0..23).map { "%02d".format(it) } else (1..12).map { it.toString() }
    }
    // Maps the 24-hour value to a 12-hour wheel position whose labels run 1..12 at indices 0..11:
    // hour 0 or 12 gives index 11 ("12"), and hour 13 gives index 0 ("1").
    val hourIndex = if (is24) hour else (hour % 12).let { if (it == 0) 11 else it - 1 }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Cancel / title / Confirm header — each button at least 48dp high and tracked
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Cancel routes restore through tracked, tagged with this screen and action.
            TextButton(onClick = tracked("plan_a_spend", "cancel_date_time", onClick = restore), modifier = Modifier.defaultMinSize(minHeight = 48.dp), content = { Text("Cancel") })
            Text(stringResource(Res.string.walkthrough_checkin), color = Theme.ink, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            // The remembered lambda reads dayIndex, hour and minute through their state delegates
            // when clicked, so it sends the latest wheel values even though those values are not
            // remember keys.
            TextButton(onClick = tracked("plan_a_spend", "confirm_date_time", onClick = remember(days, zone, model, onDismiss) { { confirmPlanDate(days, zone, model, onDismiss, dayIndex, hour, minute) } }), modifier = Modifier.defaultMinSize(minHeight = 48.dp), content = { Text("Confirm") })
        }
        // day, hour, minute and (12-hour only) AM/PM wheels
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            WheelColumn(dayLabels, dayIndex, remember { { i: Int -> dayIndex = i } }, Modifier.weight(2.2f))
            // In 12-hour mode, index i means label i+1, and (i+1)%12 turns "12" into 0; the
            // current half of the day is then kept, so at hour 15 picking "12" gives 12.
            WheelColumn(hourItems, hourIndex, remember(is24) { { i: Int -> hour = if (is24) i else (i + 1) % 12 + if (hour >= 12) 12 else 0 } }, Modifier.weight(1f))
            WheelColumn((0..59).map { "%02d".format(it) }, minute, remember { { i: Int -> minute = i } }, Modifier.weight(1f))
            // Keeps the hour within its half and switches the half: hour 9 with PM chosen becomes
            // 21, and hour 21 with AM chosen becomes 9.
            if (!is24) WheelColumn(listOf("AM", "PM"), if (hour >= 12) 1 else 0, remember { { i: Int -> hour = hour % 12 + if (i == 1) 12 else 0 } }, Modifier.weight(1f))
        }
    }
}
