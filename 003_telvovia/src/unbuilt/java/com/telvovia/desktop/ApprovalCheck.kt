/*
 * Forwards the approval check to checkApprovals, passing the sync coordinator, the tray state and
 * the named and unnamed notification texts through unchanged.
 */
package com.telvovia.desktop

import androidx.compose.ui.window.TrayState
import com.telvovia.desktop.ledgersync.LedgerSyncCoordinator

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
