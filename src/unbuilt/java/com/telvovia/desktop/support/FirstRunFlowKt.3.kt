/*
 * Two private sheets for a first-run flow, both drawn inside TelvoViaSubSheetSurface and closed
 * through onDismiss. GoalEditSheet shows the developed capsule photo, a button that hands photo
 * replacement to the caller, and a picker of upcoming challenges. Its sheet size depends on the
 * photo's presentation size. PlanDateSheet keeps a day, hour and minute selection in local state
 * from wheel pickers. On Done it writes a clamped instant to model.planPick.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.telvovia.domain.CheckInTiming
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

@Composable
private fun GoalEditSheet(
    model: FirstRunModel,
    onDismiss: () -> Unit,
    onChangePhoto: () -> Unit,
) {
    val clock = LocalAppClock.current
    // Recomputed only when the clock instance changes, so the date stays fixed for as long as the
    // same clock is in place.
    val today = remember(clock) {
        LocalDate.ofInstant(clock.now(), ZoneId.systemDefault())
    }
    // Only target dates strictly after today pass, so a capsule due today is left out; the rest
    // are listed earliest first.
    val challenges = model.disposableColdCapsules
        .filter { it.targetDate.isAfter(today) }
        .sortedBy { it.targetDate }

    // Keyed on the photo object; a null photo or any other size falls through to 440 by 400 dp.
    val sheetSize = remember(model.developPhoto) {
        when (model.developPhoto?.size) {
            FilmPresentationSize.Full -> DpSize(640.dp, 460.dp)
            FilmPresentationSize.Expanded -> DpSize(520.dp, 420.dp)
            else -> DpSize(440.dp, 400.dp)
        }
    }

    TelvoViaSubSheetSurface(
        onDismiss = onDismiss,
        desktopSize = sheetSize,
    ) {
        val scrollI = rememberScrollState()
        Column(
            modifier = TheDiffSubSheetBodyModifier.verticalScroll(scrollI),
            verticalArrangement = Arrangement.spacedBy(KtdTokens.Spacing.L),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Your capsule",
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
            developedCapsuleFilmContact(model)
            Text(
                "Your photo stays on this Mac — only an encrypted thumbnail is stored in the vault.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // Disabled while either the model is loading or a develop is in progress.
            Button(
                onClick = onChangePhoto,
                enabled = !model.isLoading && !model.developBusy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Revelar another photo") }
            challengePickerCard(challenges = challenges, model = model)
        }
    }
}

@Composable
private fun PlanDateSheet(
    model: FirstRunModel,
    days: List<LocalDate>,
    zone: ZoneId,
    is24: Boolean,
    onDismiss: () -> Unit,
) {
    TelvoViaSubSheetSurface(onDismiss = onDismiss) {
        // All three start at zero, so an untouched picker means the first day at 00:00; the
        // selection resets whenever the sheet leaves composition.
        var dayIndex by remember { mutableIntStateOf(0) }
        var hour by remember { mutableIntStateOf(0) }
        var minute by remember { mutableIntStateOf(0) }
        Column {
            Button(
                onClick = {
                    val picked = days[dayIndex].atTime(hour, minute).atZone(zone).toInstant()
                    // The chosen moment is clamped against the current time before it is stored.
                    model.planPick = CheckInTiming.clampedPick(picked, Instant.now())
                    onDismiss()
                },
            ) { Text("Done") }
            Row {
                WheelPicker(
                    items = days.map { it.toString() },
                    selectedIndex = dayIndex,
                    onSelect = { dayIndex = it },
                )
                // The hour is always held as 0..23, and 12-hour labels are derived from it. For
                // example, hour 0 gives index (0+11)%12 = 11, shown as "12", and hour 13 gives
                // index 0, shown as "1". Picking index 11 while hour is 14 yields (11+1)%12 + 12 =
                // 12, which is noon.
                WheelPicker(
                    items = if (is24) (0..23).map { it.toString() } else (1..12).map { it.toString() },
                    selectedIndex = if (is24) hour else (hour + 11) % 12,
                    // In 12-hour mode the index maps to 1..12 and keeps the current AM/PM half.
                    onSelect = { i -> hour = if (is24) i else (i + 1) % 12 + (if (hour >= 12) 12 else 0) },
                )
                Text(":")
                // The index equals the minute, so labels are only zero-padded text.
                WheelPicker(
                    items = (0..59).map { it.toString().padStart(2, '0') },
                    selectedIndex = minute,
                    onSelect = { minute = it },
                )
                if (!is24) {
                    // Switching halves keeps the hour within its half. For example, hour 15 with
                    // AM picked becomes 15%12 + 0 = 3.
                    WheelPicker(
                        items = listOf("AM", "PM"),
                        selectedIndex = if (hour >= 12) 1 else 0,
                        onSelect = { i -> hour = hour % 12 + (if (i == 1) 12 else 0) },
                    )
                }
            }
        }
    }
}
