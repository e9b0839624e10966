/*
 * Builds the items of the dropdown for choosing how often a recurring draft repeats. Each
 * frequency gets a click handler wrapped by tracked, which closes the menu through the shared
 * expanded state and hands the caller a copy of the draft with that frequency. The draft's current
 * frequency is marked with a check icon.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.tracked
import com.telvovia.domain.RecurrenceFrequency
import org.jetbrains.compose.resources.stringResource

/** Element id tracked when a repeat frequency is picked. */
private const val PICK_MODE_CHOOSE = "choose_repeat_frequency"

/**
 * Items of the repeat-frequency dropdown. Picking one closes the menu and
 * updates the draft's frequency; the current frequency shows a check icon.
 */
@Composable
private fun ColumnScope.frequencyMenuContent(
    draft: RecurringDraft,
    area: String,
    onDraft: (RecurringDraft) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // Items follow the enum's declaration order, and frequencyNames must hold a key for every
    // entry, since getValue throws on a missing one.
    RecurrenceFrequency.entries.forEach { frequency ->
        val select = tracked(area, PICK_MODE_CHOOSE, frequency.wireName) {
            // Picking the frequency that is already current still closes the menu and still sends
            // a fresh copy to onDraft.
            expanded.value = false
            onDraft(draft.copy(frequency = frequency))
        }
        DropdownMenuItem(
            text = { Text(stringResource(frequencyNames.getValue(frequency)), color = Theme.ink) },
            onClick = select,
            modifier = Modifier.heightIn(min = 44.dp),
            leadingIcon = {
                if (frequency == draft.frequency) {
                    // The null content description leaves the icon without a spoken label, so the
                    // item's text alone names the frequency.
                    Icon(Icons.Filled.Check, null, tint = Theme.accent)
                } else {
                    // Keeps unchecked items aligned with the checked one.
                    Box(Modifier.size(24.dp))
                }
            },
        )
    }
}
