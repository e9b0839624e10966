/*
 * Sends the entered restart code to the coordinator's confirm step on Dispatchers.IO and returns
 * its reply.
 */
package com.telvovia.desktop.ledgersync

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restartConfirmCall(
    coordinator: LedgerSyncCoordinator,
    codeState: MutableState<String>,
) = withContext(Dispatchers.IO) {
    // Reads the code field's value only when the call runs.
    coordinator.restartSyncConfirm(codeState.value)
}
