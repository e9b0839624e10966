package com.telvovia.desktop

import com.telvovia.desktop.ledgersync.LedgerSyncCoordinator
import com.telvovia.desktop.support.AppModel
import com.telvovia.wire.KeyRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs a sync round for [request] if the coordinator allows it.
 */
internal suspend fun startSyncRound(
    syncCoordinator: LedgerSyncCoordinator,
    request: KeyRequest,
    appModel: AppModel,
    syncScope: CoroutineScope,
) {
    // A refused request runs no round and launches nothing. Launched actions belong to syncScope
    // and can outlive this call.
    if (syncCoordinator.allow(request)) {
        // Work handed back by the round is launched on the sync scope.
        syncCoordinator.runRound(appModel) { action -> syncScope.launch { action() } }
    }
}
