/*
 * Forwards the sync coordinator, tray state and notification texts unchanged to checkApprovals,
 * adding no logic of its own.
 */
package com.telvovia.desktop

import androidx.compose.ui.window.TrayState

import com.telvovia.desktop.ledgersync.LedgerSyncCoordinator

/**
 * Checks for pending approvals, notifying through the tray with the given texts.
 */
internal suspend fun runApprovalCheck(
    syncCoordinator: LedgerSyncCoordinator,
    signInBodyUnnamed: String,
    approvalBodyUnnamed: String,
    trayState: TrayState,
    approvalNotificationTitle: String,
    signInBodyNamed: String,
    approvalBodyNamed: String,
) {
    // Arguments go positionally in this function's parameter order, and most are Strings, so
    // reordering either list without the other still compiles but silently swaps texts.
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
