/*
 * Implements the delete flow of a diff through two shared MutableState flags. The delete button
 * sets confirmingDelete to true, and performDelete clears it again before calling
 * AppModel.deleteDecision. An IOException from that call raises deleteFailed, which the OK button
 * later lowers. Every tap goes through tracked or trackedClickable under the "diff_detail" screen,
 * except a keep tap from the "add_diff" area.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.diff_delete_confirm
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.premiumLockedControl
import com.telvovia.desktop.support.tracked
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.domain.Decision

import java.io.IOException

// Delete-diff controls and their small state helpers: the delete button label,
// the confirm-delete action, the failure OK button, the amount row semantics,
// and the keep-diff and delete-confirm labels of the delete dialog.

@Composable
private fun DeleteWordsButton(canEdit: Boolean, confirmingDelete: MutableState<Boolean>, deleteWords: String) {
    // The one deliberate use of the "red" role.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .premiumLockedControl()
            .trackedClickable("diff_detail", "delete_diff", enabled = canEdit, role = Role.Button) {
                // Only opens the confirmation step and deletes nothing; when canEdit is false the
                // clickable is disabled, so the flag is never set from here.
                confirmingDelete.value = true
            },
        contentAlignment = Alignment.Center,
    ) {
        // Its color comes from deleteRed(), unlike the dialog button text, whose red is passed in
        // by the caller.
        Text(
            deleteWords,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            color = deleteRed(),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A plain function rather than a composable, so it can run directly inside a click handler.
 */
private fun performDelete(appModel: AppModel, decision: Decision, confirmingDelete: MutableState<Boolean>, deleteFailed: MutableState<Boolean>) {
    // The flag is cleared before the delete is attempted, so confirmingDelete ends up false
    // whether deleteDecision returns or throws.
    confirmingDelete.value = false
    try {
        appModel.deleteDecision(decision.id)
    } catch (e: IOException) {
        // Only IOException is caught; any other exception escapes to the caller, and deleteFailed
        // stays unchanged.
        deleteFailed.value = true
    }
}

@Composable
private fun DeleteFailedOkButton(deleteFailed: MutableState<Boolean>) {
    // Lowering deleteFailed is this button's only effect besides the tracked event.
    TextButton(
        onClick = tracked("diff_detail", "ok_delete_failed") { deleteFailed.value = false },
    ) { DeleteFailedOkLabel() }
}

private fun SemanticsPropertyReceiver.amountRowLabelSemantics() {
}

private fun SemanticsPropertyReceiver.amountRowValueSemantics() {
}

@Composable
private fun RowScope.deleteDiffButtonText(red: Color) {
    // Shows the confirm string from resources.
    Text(
        stringResource(Res.string.diff_delete_confirm),
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        color = red,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun DeleteDiffKeepButton(area: String, onKeep: () -> Unit, modifier: Modifier) {
    OutlinedButton(
        onClick = if (area == "add_diff") tracked("add_diff", "keep_diff", onClick = onKeep) else tracked("diff_detail", "keep_diff", onClick = onKeep),
        modifier = modifier.heightIn(min = 52.dp),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(2.dp, Theme.accent),
    ) { KeepDiffLabel() }
}
