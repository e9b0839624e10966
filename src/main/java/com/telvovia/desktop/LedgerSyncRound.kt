package com.telvovia.desktop

import com.telvovia.desktop.ledgersync.LedgerSyncCoordinator
import com.telvovia.desktop.support.AppModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs one ledger sync round; each result the coordinator hands back is applied
 * by launching it on the given sync scope.
 */
fun runLedgerSync(syncCoordinator: LedgerSyncCoordinator, appModel: AppModel, syncScope: CoroutineScope) {
    // Each handed-back block runs in its own coroutine on syncScope, under that scope's
    // cancellation.
    syncCoordinator.runRound(
        appModel,
        { block -> syncScope.launch { block() } },
    )
}
