/*
 * Builds the recurring sheet's custom-repeat popup and its frequency picker row. FrequencyRow
 * shows the current frequency's localized name, looked up through the shared frequencyNames map,
 * and opens a dropdown when clicked. A remembered flag links the click that opens the menu with
 * the dismissal that closes it. Edits leave these composables only through the onDraft callbacks.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.repeat_daily
import com.telvovia.desktop.generated.resources.repeat_monthly
import com.telvovia.desktop.generated.resources.repeat_repeats
import com.telvovia.desktop.generated.resources.repeat_weekly
import com.telvovia.desktop.generated.resources.repeat_yearly
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.domain.RecurrenceFrequency
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** Every frequency's display name; getValue throws if the draft's frequency has no entry. */
private val frequencyNames: Map<RecurrenceFrequency, StringResource> = mapOf(
    RecurrenceFrequency.DAILY to Res.string.repeat_daily,
    RecurrenceFrequency.WEEKLY to Res.string.repeat_weekly,
    RecurrenceFrequency.MONTHLY to Res.string.repeat_monthly,
    RecurrenceFrequency.YEARLY to Res.string.repeat_yearly,
)

@Composable
private fun CustomRepeatPopup(
    draft: RecurringDraft,
    onDraft: (RecurringDraft) -> Unit,
    area: String,
    onDone: () -> Unit,
) {
    Overlay(onDone, 0.35f) {
        // The overlay's BoxScope is passed on so the popup content can place itself inside it.
        customRepeatPopupContent(area = area, onDone = onDone, draft = draft, onDraft = onDraft, boxScope = this)
    }
}

/**
 * A repeats…frequency row. A click-only Box that opens a dropdown; the option list is rendered by the
 * [DropdownMenu] popup.
 */
@Composable
private fun FrequencyRow(draft: RecurringDraft, area: String, onDraft: (RecurringDraft) -> Unit) {
    // Remembered so the open flag survives recomposition; the click sets it true and dismissal
    // sets it false.
    val open = remember { mutableStateOf(false) }
    val label = stringResource(Res.string.repeat_repeats)
    val value = stringResource(frequencyNames.getValue(draft.frequency))
    Box {
        Box(
            Modifier
                .trackedClickable(area, "open_repeat_frequency", role = Role.Button) { open.value = true }
                .semantics(mergeDescendants = true) { frequencyRowSemantics(label = label, value = value, receiver = this) },
        ) {
            LabeledRow(label) {
                frequencyRowValueContent(value = value)
            }
        }
        DropdownMenu(
            expanded = open.value,
            onDismissRequest = { open.value = false },
            containerColor = Theme.surface,
        ) {
            // The menu content receives the same open state, so it can change whether the menu
            // stays expanded.
            frequencyRowMenuContent(area = area, onDraft = onDraft, draft = draft, open = open, columnScope = this)
        }
    }
}
