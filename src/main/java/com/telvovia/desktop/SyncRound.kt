/*
 * Runs one sync round on the IO dispatcher, ending early when the coordinator rejects the request,
 * and hands each result-applying block to syncScope.
 */
package com.telvovia.desktop

import com.telvovia.desktop.ledgersync.LedgerSyncCoordinator
import com.telvovia.desktop.support.AppModel
import com.telvovia.wire.KeyRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs a sync round for an allowed request off the main thread; results are applied on [syncScope]. */
internal suspend fun syncRound(
    syncCoordinator: LedgerSyncCoordinator,
    request: KeyRequest,
    appModel: AppModel,
    syncScope: CoroutineScope,
) = withContext(Dispatchers.IO) {
    // A disallowed request ends the call before any round work starts.
    if (!syncCoordinator.allow(request)) return@withContext
    // Each apply block is launched on syncScope instead of being run here, so it runs in that
    // scope's context and the round does not wait for it.
    syncCoordinator.runRound(appModel) { apply -> syncScope.launch { apply() } }
}
