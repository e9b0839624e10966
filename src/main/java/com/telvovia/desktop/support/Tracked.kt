/*
 * Wraps Compose click, select and toggle handlers so that each event first calls ButtonTags.record
 * with an area, a button name and an optional value, then runs the caller's action. The plain
 * lambda builders produce the wrapped handlers. The Modifier extensions pass every other argument
 * straight through to Compose.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

/**
 * Tracked twins of Compose's clickable/selectable/toggleable click handlers:
 * record the button with ButtonTags, then run the action inside the same click.
 *
 * [value] lets a group of buttons (tabs, toggles, navigation targets) record which
 * one was pressed.
 */

fun tracked(area: String, button: String, value: String? = null, onClick: () -> Unit): () -> Unit = {
    ButtonTags.record(area, button, value)
    onClick()
}

/**
 * valueOf turns the new value into the recorded tag value before the action receives that same
 * value; by default it returns null, so no value is recorded.
 */
fun <T> trackedChange(area: String, button: String, valueOf: (T) -> String? = { null }, action: (T) -> Unit): (T) -> Unit = { v ->
    ButtonTags.record(area, button, valueOf(v))
    action(v)
}

fun Modifier.trackedClickable(
    area: String, button: String, value: String? = null,
    enabled: Boolean = true, label: String? = null, role: Role? = null,
    onClick: () -> Unit,
): Modifier = clickable(enabled = enabled, onClickLabel = label, role = role, onClick = tracked(area, button, value, onClick))

/**
 * indication is passed as null, so this variant shows no press indication, and the caller supplies
 * the interaction source.
 */
fun Modifier.trackedClickable(
    area: String, button: String, value: String? = null,
    interactionSource: MutableInteractionSource,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier = clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = tracked(area, button, value, onClick))

fun Modifier.trackedSelectable(
    area: String, button: String, value: String? = null,
    selected: Boolean, enabled: Boolean = true, role: Role? = null,
    onClick: () -> Unit,
): Modifier = selectable(selected = selected, enabled = enabled, role = role, onClick = tracked(area, button, value, onClick))

/**
 * The recorded value comes from the new state, so switching from off to on records "on". No
 * enabled argument is passed, so Compose's default applies.
 */
fun Modifier.trackedToggleable(
    area: String, button: String,
    value: Boolean, role: Role? = null,
    onValueChange: (Boolean) -> Unit,
): Modifier = toggleable(value = value, role = role, onValueChange = trackedChange(area, button, { if (it) "on" else "off" }, onValueChange))
