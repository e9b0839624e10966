/*
 * Renders the first-run screen's check-in menu, recurring-plan menu and a decorative bell. Both
 * menus read their state from the shared FirstRunModel and hand MenuBox a title, tracking
 * identifiers, a dim flag and a glow flag, plus a lambda for the menu body. The check-in title is
 * derived from a freshly computed check-in window on each recomposition.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.stringResource
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_later_today_at
import com.telvovia.desktop.generated.resources.fr_never
import com.telvovia.desktop.generated.resources.fr_weekday_morning
import com.telvovia.domain.CheckInTiming
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
private fun CheckInMenu(model: FirstRunModel, onPickDateTime: () -> Unit) {
    // Uses the current instant, so the computed window and its title can change from one
    // recomposition to the next.
    val window = model.planWhen.window(Instant.now(), model.appModel.calendar, model.planPick)
    val zone = model.appModel.calendar.zoneId
    // Converts to the calendar's zone so the formatted time and weekday match that calendar rather
    // than the system default.
    val time = Instant.ofEpochMilli(window.checkInAtMillis).atZone(zone)
    // LATER_TODAY shows a short localized time inside fr_later_today_at, TOMORROW_MORNING shows
    // the full weekday name from the "EEEE" pattern (e.g. "Tuesday"), and any other timing shows a
    // medium date with a short time.
    val title = when (model.planWhen) {
        CheckInTiming.LATER_TODAY ->
            stringResource(Res.string.fr_later_today_at, time.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)))
        CheckInTiming.TOMORROW_MORNING ->
            stringResource(Res.string.fr_weekday_morning, time.format(DateTimeFormatter.ofPattern("EEEE")))
        else ->
            time.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT))
    }
    // Stays dimmed until planWhenTouched is set, and glows only while planStep is CHECK_IN.
    MenuBox(
        text = title,
        area = "plan_a_spend",
        button = "open_check_in_menu",
        dim = !model.planWhenTouched,
        glow = model.planStep == PlanStep.CHECK_IN,
    ) {
        CheckInMenuContent(model, onPickDateTime)
    }
}

@Composable
private fun RecurringMenu(model: FirstRunModel) {
    // Passed to the menu content rather than hiding the menu, so the button shows either way.
    val allowed = model.appModel.capabilities.allowsRecurringPlans
    // With no recurrence the label falls back to fr_never, and the same null check dims the
    // button.
    val resource = model.planRecurrence?.let { title(it) } ?: Res.string.fr_never
    MenuBox(
        text = stringResource(resource),
        area = "plan_a_spend",
        button = "open_recurring_menu",
        dim = model.planRecurrence == null,
        glow = false,
    ) {
        RecurringMenuContent(model, allowed)
    }
}

// Bell icon on a white disc inside two tinted rings.
@Composable
private fun PlainBell() {
    // The discs are centred and later ones paint over earlier ones, so sizes 140, 112 and 84 leave
    // two rings each (140 - 112) / 2 = 14 wide.
    Box(contentAlignment = Alignment.Center, modifier = Modifier.size(pt(140f))) {
        Box(modifier = Modifier.size(pt(140f)).background(Color(0xFFE3EBE0), CircleShape))
        Box(modifier = Modifier.size(pt(112f)).background(Color(0xFFDCE6D8), CircleShape))
        Box(modifier = Modifier.size(pt(84f)).background(Color.White, CircleShape), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Notifications, null, Modifier.size(pt(40f)), tint = Theme.accent)
        }
    }
}
