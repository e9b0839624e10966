/*
 * Offers a control that moves a plan's check-in later. It first keeps only the snooze choices that
 * land after the current check-in. It then shows a button whose dropdown lists those choices with
 * localized labels. Picking one asks the app model to snooze the plan and then runs the caller's
 * callback. The list is rebuilt from the current instant each time the button recomposes.
 */
package com.telvovia.desktop.plans

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.snooze_remind_me_later
import com.telvovia.desktop.generated.resources.plan_timing_tomorrow_morning
import com.telvovia.desktop.generated.resources.snooze_in_15_minutes
import com.telvovia.desktop.generated.resources.snooze_in_1_hour
import com.telvovia.desktop.generated.resources.snooze_this_evening
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.tracked
import com.telvovia.domain.CheckInSnooze
import com.telvovia.domain.Plan
import com.telvovia.domain.UserCalendar
import java.time.Instant
import org.jetbrains.compose.resources.stringResource

/** The localized label for one snooze choice. */
@Composable
fun snoozeLabel(option: CheckInSnooze): String = when (option) {
    CheckInSnooze.IN_FIFTEEN_MINUTES -> stringResource(Res.string.snooze_in_15_minutes)
    CheckInSnooze.IN_ONE_HOUR -> stringResource(Res.string.snooze_in_1_hour)
    CheckInSnooze.THIS_EVENING -> stringResource(Res.string.snooze_this_evening)
    // The tomorrow-morning choice reuses the plan-timing string resource, not a snooze-specific
    // one.
    CheckInSnooze.TOMORROW_MORNING -> stringResource(Res.string.plan_timing_tomorrow_morning)
}

/** Snooze choices that land *past* the plan's current check-in. */
fun snoozeOptions(plan: Plan, now: Instant, calendar: UserCalendar): List<CheckInSnooze> =
    CheckInSnooze.offered(now, calendar).filter {
        // The comparison is strict, so a choice landing exactly on the current check-in is
        // dropped. For example, with a check-in at 10:15 and now at 10:00, the fifteen-minute
        // choice lands at 10:15 and is excluded.
        it.checkInAt(now, calendar).toEpochMilli() > plan.checkInAtMillis
    }

/**
 * A button with a menu that rolls the plan's check-in forward.
 * Shows nothing when no snooze choice would move the check-in later.
 */
@Composable
fun RemindMeLaterButton(
    appModel: AppModel,
    plan: Plan,
    onSnoozed: () -> Unit = {},
    modifier: Modifier = Modifier,
    fullRow: Boolean = false,
) {
    // This open flag survives recomposition and is cleared on dismiss or on a pick.
    var open by remember { mutableStateOf(false) }
    // The time is read during composition, so the choices reflect the last recomposition rather
    // than the moment the menu opens.
    val now = Instant.now()
    val choices = snoozeOptions(plan, now, appModel.calendar)
    // Returning here renders nothing at all, not even the surrounding box.
    if (choices.isEmpty()) return
    Box(modifier, contentAlignment = Alignment.TopStart) {
        TextButton(
            onClick = tracked("check_in", "snooze") { open = true },
            modifier = Modifier.defaultMinSize(minHeight = 44.dp)
                .then(if (fullRow) Modifier.fillMaxWidth() else Modifier),
        ) {
            Text(stringResource(Res.string.snooze_remind_me_later), color = Theme.accent, fontSize = 16.sp)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Items keep the order returned by offered after filtering.
            choices.forEach { option ->
                DropdownMenuItem(
                    text = { Text(snoozeLabel(option), color = Theme.ink, fontSize = 14.sp) },
                    onClick = tracked("check_in", "pick_snooze", option.name.lowercase()) {
                        // The menu closes before the snooze call runs.
                        open = false
                        // Any failure from snoozePlan is swallowed, and onSnoozed runs only when
                        // the snooze succeeded.
                        runCatching { appModel.snoozePlan(plan.id, option) }
                            .onSuccess { onSnoozed() }
                    },
                )
            }
        }
    }
}
