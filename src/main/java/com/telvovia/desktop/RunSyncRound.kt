package com.telvovia.desktop

import com.telvovia.desktop.ledgersync.LedgerSyncCoordinator
import com.telvovia.desktop.support.AppModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs one sync round; each update the coordinator hands back is applied on [syncScope]. */
fun runSyncRound(
    syncCoordinator: LedgerSyncCoordinator,
    appModel: AppModel,
    syncScope: CoroutineScope,
) {
    // Each update is launched on syncScope instead of running inline, so the callback returns
    // without waiting for it.
    syncCoordinator.runRound(appModel) { apply -> syncScope.launch { apply() } }
}
