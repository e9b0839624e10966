/*
 * Runs BlockRequest on the IO dispatcher so the coordinator's block call stays off the caller's
 * thread.
 */
package com.telvovia.desktop

import com.telvovia.desktop.ledgersync.LedgerSyncCoordinator
import com.telvovia.wire.KeyRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Blocks [request] on Dispatchers.IO. */
class BlockRequestOnIo(
    private val syncCoordinator: LedgerSyncCoordinator,
    private val request: KeyRequest,
) {
    suspend fun run() {
        // run suspends until the block call returns on IO.
        withContext(Dispatchers.IO) {
            BlockRequest(syncCoordinator, request).run()
        }
    }
}
