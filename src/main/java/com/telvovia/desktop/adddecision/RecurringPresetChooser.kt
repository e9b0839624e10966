/*
 * Turns picking a recurrence preset into a plain function value: each picked preset goes to choose
 * with the draft, callback and editing state captured at construction.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.runtime.MutableState

import com.telvovia.domain.RecurrencePreset

/**
 * Hands a picked preset to [choose] together with the popup's [draft],
 * its [onDraft] callback and the [editing] state.
 */
class RecurringPresetChooser(
    private val draft: RecurringDraft,
    private val onDraft: (RecurringDraft) -> Unit,
    private val editing: MutableState<Boolean>,
) : (RecurrencePreset) -> Unit {

    override fun invoke(preset: RecurrencePreset) {
        choose(draft, onDraft, editing, preset)
    }
}

/** Picking a preset turns the repeat on with it; Custom also opens the custom editor. */
private fun choose(
    draft: RecurringDraft,
    onDraft: (RecurringDraft) -> Unit,
    editing: MutableState<Boolean>,
    preset: RecurrencePreset,
) {
    if (preset == RecurrencePreset.CUSTOM) {
        onDraft(draft.seededCustom(draft.preset))
        editing.value = true
    } else {
        onDraft(draft.copy(preset = preset))
    }
}
