/*
 * Runs the coordinator's restart send step on Dispatchers.IO and returns its reply unchanged.
 */
package com.telvovia.desktop.ledgersync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restartSendCall(coordinator: LedgerSyncCoordinator) =
    withContext(Dispatchers.IO) { coordinator.restartSyncSend() }
