/*
 * Runs the sync body for one key request on the IO dispatcher, passing the coordinator, app model
 * and sync scope through unchanged.
 */
package com.telvovia.desktop

import com.telvovia.desktop.ledgersync.LedgerSyncCoordinator
import com.telvovia.desktop.support.AppModel
import com.telvovia.wire.KeyRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the sync work for [request] on Dispatchers.IO. */
class SyncRequestOnIo(
    private val syncCoordinator: LedgerSyncCoordinator,
    private val request: KeyRequest,
    private val appModel: AppModel,
    private val syncScope: CoroutineScope,
) {
    suspend fun run() {
        // run suspends until runSyncBody finishes, and that work stays off the calling thread.
        withContext(Dispatchers.IO) {
            runSyncBody(syncCoordinator, request, appModel, syncScope)
        }
    }
}
