package com.telvovia.wire

import com.telvovia.domain.LedgerKeyExchange
import java.util.Base64

/**
 * This device's side of the ledger-key exchange. A device that finds the server's ledger empty
 * mints the key; any other device without a key asks to join with the public half of a fresh
 * P-256 keypair, and a device that holds the key approves by sealing it for that public key
 * ([LedgerKeyExchange.wrap]). The joiner unwraps the answer with its private half and adopts it.
 *
 * [ledgerIsEmpty] tells whether the server holds no ledger for a token (a GET answering 204);
 * [label] names this device to the one that approves.
 */
class LedgerKeyJoiner(
    private val holder: LedgerKeyHolder,
    private val exchange: LedgerKeyExchangeClient,
    private val ledgerIsEmpty: (token: String) -> Boolean,
    private val label: String,
) {
    sealed interface Result {
        class Key(val bytes: ByteArray) : Result
        data class Waiting(val wait: KeyWait) : Result
    }

    /**
     * The ledger key for a round, or how the wait for it stands. A stopped wait stays stopped until
     * [askToJoin] or [restarted], so a denied device does not ask again by itself.
     */
    fun obtainKey(token: String): Result {
        holder.loadKey()?.let { return Result.Key(it) }
        holder.stoppedWait?.let { return Result.Waiting(it) }
        if (ledgerIsEmpty(token)) {
            // Nothing to join: this device starts the ledger with a key of its own.
            holder.clearPendingRequest()
            return Result.Key(holder.loadOrCreateKey())
        }
        val (privateKey, publicKey) = holder.loadPendingRequest()
            ?: return askToJoin(token).let { Result.Waiting(KeyWait.WAITING) }
        // Unreachable or unreadable answers leave the request waiting for the next round.
        val status = exchange.keyStatus(token, base64(publicKey)) ?: return Result.Waiting(KeyWait.WAITING)
        status.wrappedKey?.let { wrapped ->
            // A key sealed for another keypair (or damaged on the way) doesn't open: nothing is
            // adopted, and the user is asked to ask again.
            val key = runCatching {
                LedgerKeyExchange.unwrap(Base64.getDecoder().decode(wrapped), LedgerKeyExchange.privateKeyFrom(privateKey))
            }.getOrNull() ?: return stop(KeyWait.EXPIRED)
            holder.adopt(key)
            holder.clearPendingRequest()
            return Result.Key(key)
        }
        return when (status.status) {
            "denied" -> stop(KeyWait.DENIED)
            "expired" -> stop(KeyWait.EXPIRED)
            // The server never saw this keypair (e.g. it came from a sign-in): ask with it now.
            "unknown" -> askToJoin(token).let { Result.Waiting(KeyWait.WAITING) }
            else -> Result.Waiting(KeyWait.WAITING)
        }
    }

    /** Asks the ledger's devices for the key, with the pending keypair (minted if none). */
    fun askToJoin(token: String) {
        holder.stoppedWait = null
        exchange.askForKey(token, base64(ensurePendingPublicKey(holder)), label)
    }

    /** Hands [request] the ledger [key], sealed for its public key; FAILED when that key is unusable. */
    fun allow(token: String, key: ByteArray, request: KeyRequest): LedgerKeyExchangeClient.AllowResult {
        val wrapped = seal(key, request) ?: return LedgerKeyExchangeClient.AllowResult.FAILED
        return exchange.allow(token, request.id, wrapped)
    }

    fun block(token: String, request: KeyRequest): Boolean = exchange.block(token, request.id)

    /** This device's ledger key sealed for [request], or null without a key or a usable public key. */
    fun sealKeyFor(request: KeyRequest): ByteArray? = holder.loadKey()?.let { seal(it, request) }

    /** The server restarted the ledger under another key: drop ours and wait to be let back in. */
    fun keyNoLongerOpensLedger() {
        holder.forgetKey()
        holder.clearPendingRequest()
        holder.stoppedWait = KeyWait.RESTARTED
    }

    /**
     * Starts the exchange over: the pending request and any stopped wait go. A key this device
     * holds is kept, since it may be the only copy.
     */
    fun restarted() {
        holder.clearPendingRequest()
        holder.stoppedWait = null
    }

    private fun stop(wait: KeyWait): Result {
        holder.clearPendingRequest()
        holder.stoppedWait = wait
        return Result.Waiting(wait)
    }

    private fun seal(key: ByteArray, request: KeyRequest): ByteArray? = runCatching {
        LedgerKeyExchange.wrap(key, LedgerKeyExchange.publicKeyFrom(Base64.getDecoder().decode(request.publicKey)))
    }.getOrNull()

    private fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}
