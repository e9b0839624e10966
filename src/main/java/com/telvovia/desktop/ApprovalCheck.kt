/*
 * Forwards the approval check to checkApprovals (below), passing the sync coordinator, the tray state and
 * the named and unnamed notification texts through unchanged.
 */
package com.telvovia.desktop

import androidx.compose.ui.window.TrayState
import com.telvovia.desktop.ledgersync.LedgerSyncCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the approval check with the tray and its notification texts. */
internal suspend fun approvalCheck(
    syncCoordinator: LedgerSyncCoordinator,
    signInBodyUnnamed: String,
    approvalBodyUnnamed: String,
    trayState: TrayState,
    approvalNotificationTitle: String,
    signInBodyNamed: String,
    approvalBodyNamed: String,
) {
    // Arguments go by position in this function's parameter order, and several are Strings, so a
    // swap would mix texts without a compile error.
    checkApprovals(
        syncCoordinator,
        signInBodyUnnamed,
        approvalBodyUnnamed,
        trayState,
        approvalNotificationTitle,
        signInBodyNamed,
        approvalBodyNamed,
    )
}

/**
 * Reads the pending join and sign-in requests off the main thread and sends one tray notification
 * for each request that is new since the last check. A named body gets the requester's label for
 * its `%1$s`; a request without a label gets the unnamed body.
 */
internal suspend fun checkApprovals(
    syncCoordinator: LedgerSyncCoordinator,
    signInBodyUnnamed: String,
    approvalBodyUnnamed: String,
    trayState: TrayState,
    approvalNotificationTitle: String,
    signInBodyNamed: String,
    approvalBodyNamed: String,
) {
    // refreshApprovals also publishes the whole pending set to SyncApprovals for the dialog.
    val fresh = withContext(Dispatchers.IO) { syncCoordinator.refreshApprovals() }
    for (request in fresh) {
        val body = request.label?.let { (if (request.isSignIn) signInBodyNamed else approvalBodyNamed).replace("%1\$s", it) }
            ?: if (request.isSignIn) signInBodyUnnamed else approvalBodyUnnamed
        sendTrayNotification(trayState, approvalNotificationTitle, body)
    }
}
