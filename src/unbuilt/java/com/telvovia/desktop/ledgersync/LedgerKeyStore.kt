package com.telvovia.desktop.ledgersync

import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.restrictToOwner
import com.telvovia.domain.LedgerCrypto
import java.io.File
import java.util.Base64
import java.util.UUID

/**
 * This desktop's persistence for what the ledger key exchange needs: the
 * agreed [LedgerCrypto] key, an outstanding key request, and the stable name
 * this device syncs under. Every file written here is restricted to its owner.
 */
object LedgerKeyStore {

    private fun directory(): File = AppStorageDirectory.resolve().also { it.mkdirs() }

    private fun keyFile(): File = File(directory(), "ledger.key")
    private fun deviceFile(): File = File(directory(), "device.id")

    /** The agreed key bytes, or null if this device has not pulled one yet. */
    fun loadKey(): ByteArray? = try {
        val file = keyFile().takeIf { it.isFile } ?: return null
        LedgerCrypto.keyFrom(Base64.getDecoder().decode(file.readText().trim()))
    } catch (e: Exception) {
        null
    }

    /** The agreed key, creating and storing a new one when none is stored yet. */
    fun loadOrCreateKey(): ByteArray = loadKey() ?: run {
        write(LedgerCrypto.newKey())
        checkNotNull(loadKey()) { "the ledger key could not be stored" }
    }

    /** Remember a key this device fetched from another of the user's devices. */
    fun adopt(key: ByteArray) = write(key)

    /** Forget the key entirely — used when the user turns ledger sync off. */
    fun forgetKey() {
        keyFile().delete()
    }

    // --- key-exchange brokerage ------------------------------------------

    private fun pendingFile(): File = File(directory(), "ledger-request.key")

    /**
     * A keypair this device is waiting on another of the user's devices to
     * answer: `private Base64 . public Base64`, or null when no request is
     * outstanding. The private half stays on this disk; only the public half is
     * ever uploaded.
     */
    fun loadPendingRequest(): Pair<ByteArray, ByteArray>? = runCatching {
        val file = pendingFile().takeIf { it.isFile } ?: return null
        val (privateBase64, publicBase64) = file.readText().trim().split(".")
        Base64.getDecoder().decode(privateBase64) to Base64.getDecoder().decode(publicBase64)
    }.getOrNull()

    fun savePendingRequest(privatePkcs8: ByteArray, publicKey: ByteArray) {
        val file = pendingFile()
        val encoder = Base64.getEncoder()
        file.writeText("${encoder.encodeToString(privatePkcs8)}.${encoder.encodeToString(publicKey)}")
        restrictToOwner(file)
    }

    fun clearPendingRequest() {
        pendingFile().delete()
    }

    private fun write(key: ByteArray) {
        val file = keyFile()
        file.writeText(Base64.getEncoder().encodeToString(key))
        restrictToOwner(file)
    }

    /** A stable name for this install, minted once. */
    fun deviceId(): String {
        val file = deviceFile()
        if (file.isFile) {
            val existing = file.readText().trim()
            if (existing.isNotEmpty()) return existing
        }
        val fresh = UUID.randomUUID().toString().replace("-", "").take(16).lowercase()
        file.writeText(fresh)
        restrictToOwner(file)
        return fresh
    }
}
