/*
 * Shows the two monthly recurrence options as stacked rows, and tapping one sends onDraft a copy
 * of the draft with that choice.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/*
 * Monthly recurrence rows, which list the day-of-month and ordinal-weekday choices.
 */
@Composable
private fun MonthlyRows(draft: RecurringDraft, area: String, onDraft: (RecurringDraft) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping replaces only the monthly field, so the rest of the draft is kept.
        MonthlyRow(
            draft.dayOfMonthPhrase,
            draft.monthly == MonthlyChoice.DAY_OF_MONTH,
            area,
            "date",
        ) { onDraft(draft.copy(monthly = MonthlyChoice.DAY_OF_MONTH)) }

        // Both rows test the same field against different values, so at most one flag is true.
        MonthlyRow(
            draft.ordinalWeekdayPhrase,
            draft.monthly == MonthlyChoice.ORDINAL_WEEKDAY,
            area,
            "weekday",
        ) { onDraft(draft.copy(monthly = MonthlyChoice.ORDINAL_WEEKDAY)) }
    }
}
