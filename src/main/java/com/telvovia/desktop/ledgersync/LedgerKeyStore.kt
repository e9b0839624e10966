package com.telvovia.desktop.ledgersync

import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.restrictToOwner
import com.telvovia.domain.LedgerCrypto
import com.telvovia.wire.KeyWait
import com.telvovia.wire.LedgerKeyHolder

import java.io.File
import java.util.Base64
import java.util.UUID

/**
 * Stored desktop key material: the ledger key plus the small by-products of an in-flight
 * transfer-request exchange, kept as files in the app storage directory.
 */
object LedgerKeyStore {

    /**
     * Every lookup creates the storage directory if it is absent, before any file in it is read or
     * written.
     */
    private fun directory(): File = AppStorageDirectory.resolve().apply { mkdirs() }

    private fun keyFile(): File = File(directory(), "ledger.key")

    private fun deviceFile(): File = File(directory(), "device.id")

    /** The stored ledger key, or null if this device has none. */
    fun loadKey(): ByteArray? =
        try {
            val file = keyFile().takeIf { it.isFile }
            val text = file?.readText()?.trim()
            // Any failure to read, decode or accept the stored text gives null, so loadOrCreateKey
            // then overwrites an unreadable key with a fresh one.
            if (text != null) LedgerCrypto.keyFrom(Base64.getDecoder().decode(text)) else null
        } catch (_: Exception) {
            null
        }

    /** The stored key, creating and storing a fresh one on first run. */
    fun loadOrCreateKey(): ByteArray = loadKey() ?: run {
        val fresh = LedgerCrypto.newKey()
        write(fresh)
        // Reading the key back means the caller gets exactly what later loads will see, and an
        // unstorable key fails here instead.
        loadKey() ?: throw IllegalStateException("the ledger key could not be stored")
    }

    /** Store the given key as the ledger key. */
    fun adopt(key: ByteArray) = write(key)

    /** Forget the ledger key; the next [loadOrCreateKey] creates a fresh one. */
    fun forgetKey() {
        keyFile().delete()
    }

    private fun pendingFile(): File = File(directory(), "ledger-request.key")

    /** The in-flight transfer request's private half and public half, if one is waiting. */
    fun loadPendingRequest(): Pair<ByteArray, ByteArray>? =
        runCatching {
            // This return leaves loadPendingRequest itself; a missing file gives null, and text
            // without a "." fails on parts[1] and also gives null.
            val file = pendingFile().takeIf { it.isFile } ?: return null
            val parts = file.readText().trim().split(".")
            Base64.getDecoder().decode(parts[0]) to Base64.getDecoder().decode(parts[1])
        }.getOrNull()

    fun savePendingRequest(privatePkcs8: ByteArray, publicKey: ByteArray) {
        val encoder = Base64.getEncoder()
        // The stored form is "private.public"; the standard Base64 alphabet has no ".", so
        // splitting on it recovers both halves.
        pendingFile().writeText(encoder.encodeToString(privatePkcs8) + "." + encoder.encodeToString(publicKey))
        restrictToOwner(pendingFile())
    }

    fun clearPendingRequest() {
        pendingFile().delete()
    }

    private fun stoppedFile(): File = File(directory(), "ledger-request.stopped")

    /** The stored reason the last wait stopped, or null if none is stored. */
    fun loadStoppedWait(): KeyWait? =
        runCatching {
            val file = stoppedFile().takeIf { it.isFile } ?: return null
            val name = file.readText().trim()
            // An unrecognised name reads as null, the same as no stored reason.
            KeyWait.entries.firstOrNull { it.name == name }
        }.getOrNull()

    fun saveStoppedWait(wait: KeyWait?) {
        // Null deletes the file, so a later load reports no reason.
        if (wait == null) stoppedFile().delete() else stoppedFile().writeText(wait.name)
    }

    /** Whether a ledger key is stored. */
    fun hasKey(): Boolean = keyFile().isFile

    /** This device's stable identifier, minted on first use: 16 lowercase hex characters. */
    fun deviceId(): String {
        // A missing or blank file mints a new id.
        deviceFile().takeIf { it.isFile }?.readText()?.trim()?.let { if (it.isNotEmpty()) return it }
        // Dashes are removed from the UUID, leaving 32 hex characters, and only the first 16 are
        // kept.
        val fresh = UUID.randomUUID().toString().replace("-", "").take(16).lowercase()
        deviceFile().writeText(fresh)
        restrictToOwner(deviceFile())
        return fresh
    }

    /** These stores as a [LedgerKeyHolder]. */
    val holder: LedgerKeyHolder =
        object : LedgerKeyHolder {
            override fun loadKey() = LedgerKeyStore.loadKey()

            override fun loadOrCreateKey() = LedgerKeyStore.loadOrCreateKey()

            override fun adopt(key: ByteArray) = LedgerKeyStore.adopt(key)

            override fun forgetKey() = LedgerKeyStore.forgetKey()

            override fun loadPendingRequest() = LedgerKeyStore.loadPendingRequest()

            override fun savePendingRequest(privatePkcs8: ByteArray, publicKey: ByteArray) =
                LedgerKeyStore.savePendingRequest(privatePkcs8, publicKey)

            override fun clearPendingRequest() = LedgerKeyStore.clearPendingRequest()

            override var stoppedWait: KeyWait?
                get() = LedgerKeyStore.loadStoppedWait()
                set(value) = LedgerKeyStore.saveStoppedWait(value)
        }

    private fun write(key: ByteArray) {
        keyFile().writeText(Base64.getEncoder().encodeToString(key))
        restrictToOwner(keyFile())
    }
}
