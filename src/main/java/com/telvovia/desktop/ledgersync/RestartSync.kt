package com.telvovia.desktop.ledgersync

import androidx.compose.runtime.MutableState

/**
 * One step of the restart-sync dialog, driven from a single confirmation dialog in two phases.
 *
 *  * Phase `sent == null`: calls `restartSyncSend`. On `ok` records where the code was sent
 *    (falling back to the masked [email]); on failure shows the server error.
 *  * Phase `sent != null`: calls `restartSyncConfirm` with the entered code. On `ok` calls
 *    [onRestarted]; on failure shows the server error and clears the code field.
 *
 * A missing reply or error text falls back to [offline].
 */
internal suspend fun restartSync(
    sent: String?,
    offline: String,
    email: String,
    onRestarted: () -> Unit,
    coordinator: LedgerSyncCoordinator,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    sentToState: MutableState<String?>,
    codeState: MutableState<String>,
) {
    // busyState is never set here; it is only cleared after each call returns.
    if (sent == null) {
        val reply = restartSendCall(coordinator)
        // Cleared before the reply is inspected, so every outcome, including no reply, re-enables
        // the dialog.
        busyState.value = false
        if (reply == null) {
            messageState.value = offline
        } else if (reply.ok) {
            sentToState.value = reply.sentTo ?: maskedEmail(email)
        } else {
            messageState.value = reply.error ?: offline
        }
    } else {
        val reply = restartConfirmCall(coordinator, codeState)
        // Cleared on every outcome, as in the send phase.
        busyState.value = false
        if (reply == null) {
            messageState.value = offline
        } else if (reply.ok) {
            onRestarted()
        } else {
            messageState.value = reply.error ?: offline
            // Drop the rejected code so the retry starts in a blank field.
            codeState.value = ""
        }
    }
}
