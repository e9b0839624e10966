/*
 * Blocks a key request through the coordinator on the IO dispatcher, so the caller suspends
 * instead of tying up its own thread.
 */
package com.telvovia.desktop

import com.telvovia.desktop.ledgersync.LedgerSyncCoordinator
import com.telvovia.wire.KeyRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Blocks the request off the main thread. */
internal suspend fun blockRequest(
    syncCoordinator: LedgerSyncCoordinator,
    request: KeyRequest,
) = withContext(Dispatchers.IO) {
    syncCoordinator.block(request)
}
