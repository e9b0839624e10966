package com.telvovia.wire

import com.telvovia.domain.LedgerKeyExchange

/**
 * Where a device keeps its ledger key and the by-products of asking for one: the keypair of its
 * pending request and the reason its last wait stopped.
 */
interface LedgerKeyHolder {
    fun loadKey(): ByteArray?
    fun loadOrCreateKey(): ByteArray
    fun adopt(key: ByteArray)
    fun forgetKey()

    /** The pending request's PKCS#8 private key and 65-byte public key. */
    fun loadPendingRequest(): Pair<ByteArray, ByteArray>?
    fun savePendingRequest(privatePkcs8: ByteArray, publicKey: ByteArray)
    fun clearPendingRequest()

    var stoppedWait: KeyWait?
}

/**
 * The public key of [holder]'s pending request, minting and storing a fresh P-256 keypair when none
 * is pending. A sign-in and a join request share it, so a key sealed for either reaches the joiner.
 */
fun ensurePendingPublicKey(holder: LedgerKeyHolder): ByteArray {
    holder.loadPendingRequest()?.let { return it.second }
    val pair = LedgerKeyExchange.newKeyPair()
    val publicKey = LedgerKeyExchange.publicKeyBytes(pair.public)
    holder.savePendingRequest(LedgerKeyExchange.privateKeyBytes(pair.private), publicKey)
    return publicKey
}
