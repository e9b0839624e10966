/*
 * Shows whether a repeating draft ends never or on a date. Tapping the row opens a dropdown whose
 * items come from endsRowsMenu. Changes to the draft flow out only through onDraft, and the date
 * row appears only when the draft holds an end date.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.plan_never
import com.telvovia.desktop.generated.resources.repeat_date
import com.telvovia.desktop.generated.resources.repeat_ends
import com.telvovia.desktop.generated.resources.repeat_on_date
import com.telvovia.desktop.support.trackedClickable
import org.jetbrains.compose.resources.stringResource

// Draws the row that chooses when a repeating plan ends, with its dropdown,
// and the date row when the plan ends on a date.
@Composable
private fun EndsRows(draft: RecurringDraft, area: String, onDraft: (RecurringDraft) -> Unit) {
    // Menu visibility is local remembered state, so it starts closed whenever this row enters
    // composition.
    val endsOpen = remember { mutableStateOf(false) }
    val endsLabel = stringResource(Res.string.repeat_ends)
    val never = stringResource(Res.string.plan_never)
    val onDate = stringResource(Res.string.repeat_on_date)
    // A null endsOn means the plan never ends. Any date selects the on-date label.
    val endsValue = if (draft.endsOn != null) onDate else never
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box {
            Box(
                modifier =
                Modifier.trackedClickable(area, "open_repeat_end", role = Role.Button) {
                    endsOpen.value = true
                }.semantics(mergeDescendants = true) { endsRowsSemantics(endsLabel, endsValue) },
            ) {
                LabeledRow(label = endsLabel) {
                    endsRowsValueContent(endsValue)
                }
            }
            // Placing the menu in the same Box as the row makes it open next to the row.
            DropdownMenu(
                expanded = endsOpen.value,
                onDismissRequest = { endsOpen.value = false },
                containerColor = Theme.surface,
            ) {
                // The menu gets endsOpen so its items can close it, and gets the same two labels
                // the row shows.
                endsRowsMenu(area, onDraft, draft, endsOpen, never, onDate)
            }
        }
        // Setting endsOn back to null removes this date row on the next recomposition.
        draft.endsOn?.let { endDate ->
            LabeledRow(label = stringResource(Res.string.repeat_date)) {
                endsRowsDateContent(endDate, area, draft, onDraft)
            }
        }
    }
}
