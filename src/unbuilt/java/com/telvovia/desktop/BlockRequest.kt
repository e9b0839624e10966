/*
 * Forwards the held key request to the sync coordinator's block method, on whatever thread calls
 * run.
 */
package com.telvovia.desktop

import com.telvovia.desktop.ledgersync.LedgerSyncCoordinator
import com.telvovia.wire.KeyRequest

/** Blocks [request] through the sync coordinator. */
class BlockRequest(
    private val syncCoordinator: LedgerSyncCoordinator,
    private val request: KeyRequest,
) {
    fun run() {
        syncCoordinator.block(request)
    }
}
