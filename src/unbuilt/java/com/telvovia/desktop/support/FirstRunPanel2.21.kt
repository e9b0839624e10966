/*
 * Builds the dropdown menu items for the first-run spend-planning flow. A wrapper composable ties
 * a close callback to the menu's expanded state and provides it through a composition local. That
 * lets the item lists dismiss the menu without being passed that state. Each item wraps its click
 * in tracked with an event name, writes its choice into the shared FirstRunModel, and closes the
 * menu. Outside a wrapper, close is the default empty lambda.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.telvovia.desktop.Theme
import com.telvovia.domain.CheckInTiming
import com.telvovia.domain.RecurrencePreset
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

// Closes the enclosing menu; a no-op outside of one.
private val LocalMenuClose = staticCompositionLocalOf<() -> Unit> { {} }

/**
 * Wraps a dropdown menu's content with a "close" callback it can call to
 * dismiss the menu.
 */
@Composable
private fun ColumnScope.MenuBoxDropdownContent(
    expanded: MutableState<Boolean>,
    content: @Composable () -> Unit,
) {
    // remember keeps one lambda instance across recompositions, so the provided value stays
    // stable; all it does is set expanded to false.
    val close = remember { { expanded.value = false } }
    CompositionLocalProvider(LocalMenuClose provides close) {
        content()
    }
}

/** Check-in timing choices. */
@Composable
private fun CheckInMenuItems(model: FirstRunModel, onPickDateTime: () -> Unit) {
    val close = LocalMenuClose.current
    DropdownMenuItem(
        text = { Text("Later today") },
        onClick = tracked("plan_a_spend", "pick_check_in_later_today") {
            model.planWhen = CheckInTiming.LATER_TODAY
            // Every timing choice sets planWhenTouched together with planWhen.
            model.planWhenTouched = true
            close()
        },
    )
    DropdownMenuItem(
        text = { Text("Tomorrow morning") },
        onClick = tracked("plan_a_spend", "pick_check_in_tomorrow") {
            model.planWhen = CheckInTiming.TOMORROW_MORNING
            model.planWhenTouched = true
            close()
        },
    )
    DropdownMenuItem(
        text = { Text("Pick a date and time…") },
        onClick = tracked("plan_a_spend", "pick_check_in_date_time") {
            model.planWhen = CheckInTiming.PICK_A_TIME
            model.planWhenTouched = true
            close()
            // close runs before onPickDateTime, so the menu is already dismissed when the
            // date-and-time step is requested.
            onPickDateTime()
        },
    )
}

/** Recurrence choices; every preset except CUSTOM, applied only when allowed. */
@Composable
private fun RecurringMenuItems(model: FirstRunModel, allowed: Boolean) {
    val close = LocalMenuClose.current
    DropdownMenuItem(
        text = { Text("Never") },
        onClick = tracked("plan_a_spend", "pick_recurring_never") {
            model.planRecurrence = null
            close()
        },
    )
    // CUSTOM is skipped here; the Never item above clears planRecurrence to null instead.
    RecurrencePreset.entries.filter { it != RecurrencePreset.CUSTOM }.forEach { preset ->
        DropdownMenuItem(
            text = { Text(stringResource(preset.title()), color = if (allowed) Color.Unspecified else Theme.inkSoft.copy(alpha = 0.55f)) },
            onClick = tracked("plan_a_spend", "pick_recurring_" + preset.name.lowercase(Locale.ROOT)) {
                // close runs whether or not the preset is allowed, so a disallowed pick dismisses
                // the menu and leaves planRecurrence unchanged.
                close()
                if (allowed) {
                    model.planRecurrence = preset
                }
            },
        )
    }
}
