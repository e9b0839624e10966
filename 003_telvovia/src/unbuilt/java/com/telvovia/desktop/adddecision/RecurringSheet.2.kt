/*
 * Renders the repeat field of a recurring draft as a clickable labeled row showing the chosen
 * preset's name, or the "never" text when no preset is set, with a dropdown of presets anchored
 * under it. One remembered boolean state drives the dropdown: the row click opens it, dismissal
 * closes it, and the menu content receives the same state along with the chooser callback.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.plan_never
import com.telvovia.desktop.generated.resources.repeat_label
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.domain.RecurrencePreset
import org.jetbrains.compose.resources.stringResource

/** A repeat field showing the chosen preset (or "never"); clicking it opens a dropdown of presets. */
@Composable
private fun RepeatRow(draft: RecurringDraft, area: String, onChoose: (RecurrencePreset) -> Unit) {
    val openState = remember { mutableStateOf(false) }
    val unset = stringResource(Res.string.plan_never)
    val field = stringResource(Res.string.repeat_label)
    // A preset missing from presetNames makes getValue throw rather than fall back to the unset
    // text.
    val value = draft.preset?.let { stringResource(presetNames.getValue(it)) } ?: unset
    // Remembered without keys, so the click lambda keeps one identity across recompositions; it
    // captures only the already remembered openState.
    val open = remember { { setRepeatRowOpen(openState, true) } }
    // Keyed on field and value, so choosing another preset rebuilds the merged accessibility
    // description.
    val describe = remember(field, value) { { receiver: SemanticsPropertyReceiver -> repeatRowSemantics(field, value, receiver) } }
    Box {
        Box(
            Modifier
                .trackedClickable(area, "open_repeat", onClick = open, role = Role.Button)
                .semantics(mergeDescendants = true, properties = describe),
        ) {
            LabeledRow(field) {
                repeatRowLabelContent(value)
            }
        }
        DropdownMenu(
            expanded = repeatRowOpen(openState),
            onDismissRequest = { setRepeatRowOpen(openState, false) },
            containerColor = Theme.surface,
        ) {
            // The same openState and unset text go to the menu content, so it can render the never
            // option and change the dropdown's open state.
            repeatRowMenuContent(unset, area, onChoose, openState, draft)
        }
    }
}
