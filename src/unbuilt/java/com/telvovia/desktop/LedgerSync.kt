/*
 * Wraps the coordinator's callback so that each UI update it produces runs as its own coroutine in
 * the given scope, and returns without waiting for them.
 */
package com.telvovia.desktop

import com.telvovia.desktop.ledgersync.LedgerSyncCoordinator
import com.telvovia.desktop.support.AppModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs one sync round through the LedgerSyncCoordinator; every UI write
 * it hands back is launched in syncScope.
 */
internal fun runLedgerSync(syncCoordinator: LedgerSyncCoordinator, appModel: AppModel, syncScope: CoroutineScope) {
    syncCoordinator.runRound(appModel, { apply -> syncScope.launch { apply() } })
}
