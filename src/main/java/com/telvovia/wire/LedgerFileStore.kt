package com.telvovia.wire

import com.telvovia.domain.SyncedLedger
import java.io.File

/** The local ledger, persisted in wire format at <directory>/ledger.json.
 *  A missing or unreadable file loads as an empty ledger. */
class LedgerFileStore(directory: File) {
    private val file = File(directory, "ledger.json")

    fun load(): SyncedLedger = try {
        // A file that decodes to null also loads as an empty ledger.
        if (file.exists()) LedgerWireJson.decode(file.readBytes()) ?: SyncedLedger() else SyncedLedger()
    } catch (e: Exception) {
        SyncedLedger()
    }

    fun save(ledger: SyncedLedger) {
        try {
            file.writeBytes(LedgerWireJson.encode(ledger))
        } catch (e: Exception) {
            // Save failures are ignored.
        }
    }

    fun clear() {
        // A missing file is no error here; the next load returns an empty ledger.
        try { file.delete() } catch (e: Exception) { }
    }
}
