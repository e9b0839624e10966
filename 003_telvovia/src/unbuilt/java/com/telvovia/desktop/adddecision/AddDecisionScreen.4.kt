/*
 * Two private composables draw the Delete and Edit text buttons, each a Box with at least a 48 by
 * 44 dp tap area whose click goes through trackedClickable with the "add_diff" label and its own
 * action name. Neither keeps state of its own: every MutableState belongs to the caller and is
 * changed in place. Delete only raises the shared confirmingDelete flag, and Edit hands all form
 * states to beginEdit.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.action_delete
import com.telvovia.desktop.generated.resources.diff_after_edit
import com.telvovia.desktop.support.trackedClickable
import org.jetbrains.compose.resources.stringResource

@Composable
private fun DeleteDecisionButton(
    focusManager: FocusManager,
    confirmingDelete: MutableState<Boolean>,
) {
    // CenterStart keeps the label against the start edge of the widened tap area.
    Box(
        modifier = Modifier
            // Minimum size for the clickable area.
            .defaultMinSize(minWidth = 48.dp, minHeight = 44.dp)
            .trackedClickable("add_diff", "delete_after_diff", role = Role.Button) {
                focusManager.clearFocus()
                // Only the flag is set here; nothing is deleted by this click.
                setConfirmingDelete(confirmingDelete, true)
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            stringResource(Res.string.action_delete),
            modifier = Modifier.padding(horizontal = 4.dp),
            color = deleteRed(),
            fontSize = 16.sp,
        )
    }
}

@Composable
private fun EditDecisionButton(
    baselineText: MutableState<String>,
    actualText: MutableState<String>,
    label: MutableState<String>,
    categoryKey: MutableState<String>,
    selectedGoalId: MutableState<String?>,
    editStart: MutableState<Long>,
    note: MutableState<String>,
    editing: MutableState<Boolean>,
) {
    // CenterEnd keeps the label against the end edge of the widened tap area.
    Box(
        modifier = Modifier
            // Minimum size for the clickable area.
            .defaultMinSize(minWidth = 48.dp, minHeight = 44.dp)
            .trackedClickable("add_diff", "edit_after_diff", role = Role.Button) {
                // The arguments must follow beginEdit's parameter order, because several states
                // share a type and two swapped String states would still compile.
                beginEdit(
                    baselineText, actualText, label, categoryKey, selectedGoalId,
                    editStart, note, editing,
                )
            },
        contentAlignment = Alignment.CenterEnd,
    ) {
        Text(
            stringResource(Res.string.diff_after_edit),
            modifier = Modifier.padding(horizontal = 4.dp),
            color = Theme.accent,
            fontSize = 16.sp,
        )
    }
}
