/*
 * The two small dialogs the plan screens, the repeat sheet and the recurring diffs screen show: an
 * alert with one OK button and a centred confirmation. Every tap is tracked under the screen.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.first_run_cancel
import com.telvovia.desktop.generated.resources.ok
import com.telvovia.desktop.support.tracked
import org.jetbrains.compose.resources.stringResource

/** An alert with a single OK button; [okTag] names the tap under [screen]. */
@Composable
internal fun OkAlert(title: String, message: String, screen: String, okTag: String, onOk: () -> Unit) {
    AlertDialog(
        onDismissRequest = onOk,
        confirmButton = { TextButton(onClick = tracked(screen, okTag, onClick = onOk)) { Text(stringResource(Res.string.ok)) } },
        title = { Text(title) },
        text = { Text(message) },
        containerColor = Theme.surface,
    )
}

/** A confirmation with a cancel and a confirm button, each tap named under [screen]. */
@Composable
internal fun CenteredConfirm(
    title: String,
    message: String,
    screen: String,
    cancelTag: String,
    confirmTag: String,
    confirmLabel: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton(onClick = tracked(screen, confirmTag, onClick = onConfirm)) { Text(confirmLabel) } },
        dismissButton = {
            TextButton(onClick = tracked(screen, cancelTag, onClick = onCancel)) { Text(stringResource(Res.string.first_run_cancel)) }
        },
        title = { Text(title) },
        text = { Text(message) },
        containerColor = Theme.surface,
    )
}
