/*
 * Shows the custom-repeat dialog for a recurring draft, with rows for frequency, interval,
 * weekdays and when the repeat ends. Data flows one way: each row reads the current RecurringDraft
 * and reports an edit as a new copy through onDraft, and no row keeps its own draft state. The
 * caller must pass the updated draft back in for a change to show. The only local state is whether
 * the end menu is open, and every click goes through tracked under the shared area string.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.tracked

// Menu row choosing whether a repeat never ends or ends on a date, plus the date row when it does.
@Composable
private fun EndsRows(draft: RecurringDraft, area: String, onDraft: (RecurringDraft) -> Unit) {
    // Kept across recompositions by remember; each menu item sets it back to false, so the menu
    // closes once a choice is made.
    val open = remember { mutableStateOf(false) }
    val never = stringResource(R.string.recurring_ends_never)
    val onDate = stringResource(R.string.recurring_ends_on_date)
    SettingsMenuRow(
        icon = Icons.Filled.Flag,
        label = stringResource(R.string.recurring_ends),
        expanded = open.value,
        onExpandedChange = { open.value = it },
        area = area,
        choiceId = "open_repeat_end_menu",
        value = { MenuValue(if (draft.endsOn == null) never else onDate) },
    ) {
        // Picking this clears endsOn; the unselected item gets a 24dp empty box so both labels
        // stay aligned with the check icon.
        DropdownMenuItem(
            text = { Text(never, color = Theme.ink) },
            onClick = tracked(area, "choose_repeat_end", "never") {
                open.value = false
                onDraft(draft.copy(endsOn = null))
            },
            leadingIcon = { if (draft.endsOn == null) Icon(Icons.Filled.Check, null, tint = Theme.accent) else Box(Modifier.size(24.dp)) },
            modifier = Modifier.heightIn(min = 44.dp),
        )
        DropdownMenuItem(
            text = { Text(onDate, color = Theme.ink) },
            onClick = tracked(area, "choose_repeat_end", "date") {
                // With the three-month default, plusMonths clamps to the month's length, so a
                // start on the 30th of November ends on the last day of February.
                open.value = false
                // Keep an existing end date, otherwise default to three months after the start
                onDraft(draft.copy(endsOn = draft.endsOn ?: draft.start.toLocalDate().plusMonths(3)))
            },
            leadingIcon = { if (draft.endsOn != null) Icon(Icons.Filled.Check, null, tint = Theme.accent) else Box(Modifier.size(24.dp)) },
            modifier = Modifier.heightIn(min = 44.dp),
        )
    }
    // The date row is only shown while endsOn is set; a new pick from the pill replaces only
    // endsOn in the draft.
    draft.endsOn?.let { end ->
        SheetRow(Icons.Filled.Block, stringResource(R.string.recurring_ends_on)) { DatePill(end, area, "choose_repeat_end_date", draft.start.toLocalDate()) { newEnd -> onDraft(draft.copy(endsOn = newEnd)) } }
    }
}

/**
 * Lays out the rows in a fixed order inside a themed card, and all edits go straight to onDraft
 * while the dialog is open.
 */
@Composable
private fun CustomRepeatPopup(draft: RecurringDraft, area: String, onDraft: (RecurringDraft) -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Card(shape = RoundedCornerShape(16.dp)) { Column(Modifier.themedDialogFrame()) {
            Text(stringResource(R.string.recurring_custom_repeat), fontWeight = FontWeight.Bold, fontSize = 18.sp, color = Theme.ink)
            FrequencyRow(draft, area, onDraft)
            IntervalRow(draft, area, onDraft)
            // Only the Weekly cadence shows this row; changing cadence does not clear weekdays
            // already in the draft.
            if (draft.cadence == Cadence.Weekly) WeekdayRow(draft, area) { days -> onDraft(draft.copy(weekdays = days)) }
            EndsRows(draft, area, onDraft)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Done only dismisses the dialog; there is nothing to commit because every change
                // has already gone out through onDraft.
                TextButton(onClick = tracked(area, "close_repeat_sheet", null, onDismiss)) { Text(stringResource(R.string.common_done)) }
            }
        } }
    }
}
