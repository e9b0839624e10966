/*
 * Renders a row of weekday chips for choosing which days something repeats on, and reports each
 * new selection through onChange. The shown set is derived from the caller's selection, with a
 * fallback day when it is empty. Each click builds a new set from that derived set and never edits
 * the input. Chip order comes from RecurrenceWords.weekdayOrder, and labels come from java.time in
 * the default locale.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.a11y_not_selected
import com.telvovia.desktop.generated.resources.a11y_selected
import com.telvovia.desktop.support.trackedClickable
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

@Composable
private fun WeekdayChips(
    selection: Set<Int>,
    fallback: Int,
    area: String,
    onChange: (Set<Int>) -> Unit,
) {
    // An empty selection is shown as the fallback day alone, so at least one chip appears
    // selected. For example, selection {} with fallback 4 shows day 4 on, and tapping day 2
    // reports {4, 2}.
    val days = selection.ifEmpty { setOf(fallback) }
    // Both strings are resolved here, outside the loop, because stringResource is composable and
    // cannot be called inside the non-composable semantics block.
    val selectedText = stringResource(Res.string.a11y_selected)
    val notSelectedText = stringResource(Res.string.a11y_not_selected)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        for (day in RecurrenceWords.weekdayOrder()) {
            val on = day in days
            // Weekday numbers start at Sunday = 1; java.time starts at Monday = 1.
            val dow = DayOfWeek.of(if (day == 1) 7 else day - 1)
            // Tapping a selected chip removes its day only when another day remains, so this row
            // never reports an empty set. For example, with {3} selected, tapping 3 reports {3}
            // again.
            Box(
                Modifier.weight(1f).heightIn(min = 44.dp)
                    .background(if (on) Theme.sage else Theme.surface, RoundedCornerShape(12.dp))
                    .trackedClickable(
                        area,
                        "choose_repeat_day",
                        selectionRole = Role.Checkbox,
                        identity = day.toString(),
                        onClick = { onChange(days.toMutableSet().apply { if (on) { if (size > 1) remove(day) } else add(day) }) },
                    )
                    .semantics {
                        // Role.Checkbox is set on the clickable modifier.
                        contentDescription = dow.getDisplayName(TextStyle.FULL, Locale.getDefault())
                        // The visible label uses the narrow name, which can be ambiguous, so the
                        // full day name plus this state word is what screen readers announce.
                        stateDescription = if (on) selectedText else notSelectedText
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    dow.getDisplayName(TextStyle.NARROW, Locale.getDefault()),
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                    color = if (on) Theme.accent else Theme.ink,
                    fontSize = 16.sp,
                )
            }
        }
    }
}
