/*
 * Runs an encrypted ledger sync and a separate photo round for one device. sync loops up to
 * maxAttempts times through fetch, then merge, then push. fetch turns the GET status into a
 * decrypted, decoded ledger plus its etag, or throws Skip. push seals the merged ledger and sends
 * it with that etag, throwing Collision on 412 so the loop fetches again. The private Skip and
 * Collision exceptions carry control back into sync, which maps them to an Outcome. syncPhotos
 * shares only the key and device token with the ledger calls, and its caller keeps the uploaded
 * set between rounds.
 */
package com.telvovia.domain

/**
 * One end-to-end encrypted sync round trip: fetch the device's ledger, decrypt it with the device
 * key, decode it, merge it with the local ledger, push the sealed result, and retry the whole cycle
 * on a 412 conflict.
 *
 * The merger is [SyncedLedger.merge] and the ciphertext work is [LedgerCrypto]; the app supplies
 * the HTTP [Transport] and the [LedgerJson] codec.
 *
 * A transport failure means "this sync didn't complete" and is reported as [Outcome.Skipped]. A
 * stored ledger this device can't decrypt or decode is skipped, never rewritten.
 */
class LedgerSyncClient(
    private val transport: Transport,
    private val json: LedgerJson,
    private val maxAttempts: Int = 3,
    /**
     * Optional photo channel (ref → bytes). Null = photo sync is off and [syncPhotos] returns false.
     */
    private val photoTransport: PhotoTransport? = null,
) {
    /** The [SyncedLedger] ↔ JSON codec the app supplies. */
    interface LedgerJson {
        /** Null = not a ledger this client can read; skip, never overwrite. */
        fun decode(bytes: ByteArray): SyncedLedger?

        fun encode(ledger: SyncedLedger): ByteArray
    }

    /**
     * Raw calls at the photo endpoints. [head] answers with a status only: `200` = stored,
     * `404` = not yet stored (→ [put] the bytes).
     */
    interface PhotoTransport {
        fun head(deviceToken: String, ref: String): Int

        /** The ref's sealed bytes; status `200` when stored. */
        fun get(deviceToken: String, ref: String): Response

        /** `200`/`204` stored; `412` already present (all count as uploaded). */
        fun put(deviceToken: String, ref: String, body: ByteArray): Int
    }

    /**
     * The two ledger calls the app implements. A transport failure is an exception. The body is the
     * already-sealed ciphertext — this client never sends plaintext off-device.
     */
    interface Transport {
        fun get(deviceToken: String): Response

        /**
         * ifMatch is the etag from the preceding get, or null when the get found nothing stored;
         * push passes it through unchanged.
         */
        fun put(deviceToken: String, body: ByteArray, ifMatch: String?): Response
    }

    sealed interface Outcome {
        /** The merged ledger to persist locally. */
        data class Changed(val ledger: SyncedLedger) : Outcome

        /** This sync didn't change the local ledger. */
        data object Unchanged : Outcome

        /** The sync didn't complete; [reason] is the user-facing explanation. */
        data class Skipped(val reason: String) : Outcome
    }

    /**
     * The first transport or status failure ends the call as Skipped, and only 412 conflicts use
     * up further attempts. With maxAttempts = 3, three 412 responses in a row end at the busy
     * message. A maxAttempts of zero or less runs no attempt and returns that message at once.
     */
    fun sync(local: SyncedLedger, deviceToken: String, key: ByteArray): Outcome {
        var current = local
        repeat(maxAttempts) {
            val fetched = try {
                fetch(deviceToken, key)
            } catch (skip: Skip) {
                return Outcome.Skipped(skip.reason)
            } catch (_: Exception) {
                return Outcome.Skipped("Couldn't reach sync just now.")
            }
            // A 204 fetch gives a null ledger, so merged is just current and unchanged below is
            // false, which sends current up with a null ifMatch.
            val merged = fetched.ledger?.let { SyncedLedger.merge(current, it) } ?: current
            // Nothing to push: the stored ledger already equals the merge and nothing changed here.
            val unchanged = fetched.ledger != null &&
                merged == fetched.ledger && merged == current
            if (unchanged) return Outcome.Unchanged
            try {
                push(merged, deviceToken, key, fetched.etag)
                // This compares against the original local rather than current. When the push only
                // filled an empty remote with this device's ledger, local storage needs no update,
                // so Unchanged is returned even though a push happened.
                return if (merged == local) Outcome.Unchanged else Outcome.Changed(merged)
            } catch (collision: Collision) {
                current = merged // re-fetch fresh state and re-merge — the bounded loop spins, never corrupts
            } catch (skip: Skip) {
                return Outcome.Skipped(skip.reason)
            } catch (_: Exception) {
                return Outcome.Skipped(FINISH_FAILED)
            }
        }
        return Outcome.Skipped("Another device is syncing right now.")
    }

    /**
     * Photo round over the goals' refs, in sorted order: a ref with local bytes is uploaded sealed
     * when [PhotoTransport.head] says it isn't stored yet; a ref without local bytes is fetched and
     * decrypted. `uploaded` records refs known to be stored. A failure on one ref skips that ref only.
     * Returns true when at least one photo arrived.
     */
    fun syncPhotos(goals: List<Goal>, deviceToken: String, key: ByteArray,
                   files: GoalPhotoFiles, uploaded: MutableSet<String>): Boolean {
        val channel = photoTransport ?: return false
        var arrived = false
        // Nulls and empty refs are dropped, and the sorted set removes duplicates. A ref shared by
        // two goals is therefore handled once per round, in a fixed order.
        val refs = goals.mapNotNull { it.photoRef }.filter { it.isNotEmpty() }.toSortedSet()
        for (ref in refs) {
            try {
                val local = files.data(ref)
                if (local != null) {
                    // A ref already in uploaded costs no request. Refs are added only after a 200
                    // head, an accepted put or a stored download.
                    if (ref in uploaded) continue
                    // Any head status other than 200 or 404 leaves the ref out of uploaded, so a
                    // later round asks again.
                    when (channel.head(deviceToken, ref)) {
                        200 -> uploaded += ref
                        404 -> {
                            val status = channel.put(deviceToken, ref, LedgerCrypto.seal(local, key))
                            // Any other put status leaves the ref unrecorded, so the next round
                            // repeats the head check.
                            if (status == 200 || status == 204 || status == 412) uploaded += ref
                        }
                    }
                } else {
                    val response = channel.get(deviceToken, ref)
                    if (response.status == 200) {
                        val plain = LedgerCrypto.open(response.body, key)
                        // A downloaded ref is recorded because the server already holds it, so
                        // next round it has local bytes and is skipped. If store returns false,
                        // nothing is recorded and the ref is fetched again next round.
                        if (files.store(ref, plain)) { uploaded += ref; arrived = true }
                    }
                }
            } catch (_: Exception) {
                // isolated: a later round retries this ref
            }
        }
        return arrived
    }

    /** Local photo storage keyed by ref. */
    interface GoalPhotoFiles {
        fun data(ref: String): ByteArray?
        fun store(ref: String, bytes: ByteArray): Boolean
    }

    private fun fetch(deviceToken: String, key: ByteArray): Fetched {
        val response = transport.get(deviceToken)
        return when (response.status) {
            200 -> {
                // A decryption failure and a null decode both become CANNOT_READ, so sync returns
                // Skipped before any merge or push.
                val plaintext = try {
                    LedgerCrypto.open(response.body, key)
                } catch (_: Exception) {
                    throw Skip(CANNOT_READ) // wrong device key / corrupt blob — never merge it, never overwrite it
                }
                Fetched(json.decode(plaintext) ?: throw Skip(CANNOT_READ), response.etag)
            }
            204 -> Fetched(null, null) // nothing stored yet
            401, 404 -> throw Skip("This device isn't linked for sync.")
            402 -> throw Skip("Sync is part of Plus.")
            else -> throw Skip("Couldn't reach sync just now.")
        }
    }

    private fun push(ledger: SyncedLedger, deviceToken: String, key: ByteArray, ifMatch: String?) {
        val blob = LedgerCrypto.seal(json.encode(ledger), key)
        val response = transport.put(deviceToken, blob, ifMatch)
        when (response.status) {
            200, 204 -> return
            // A conflict reporting a restarted sync means this device can no longer read the ledger.
            409 -> throw Skip(
                if (response.body.toString(Charsets.UTF_8).replace(" ", "").contains("\"restarted\":true")) {
                    CANNOT_READ
                } else {
                    FINISH_FAILED
                },
            )
            // Collision is the only exception sync catches without returning, which is what lets a
            // conflict use another attempt.
            412 -> throw Collision() // another device pushed concurrently — refetch + remerge
            413 -> throw Skip("This ledger is too large to sync.")
            401, 404 -> throw Skip("This device isn't linked for sync.")
            402 -> throw Skip("Sync is part of Plus.")
            else -> throw Skip("Couldn't finish syncing just now.")
        }
    }

    private data class Fetched(val ledger: SyncedLedger?, val etag: String?)

    private class Collision : Exception()

    private class Skip(val reason: String) : Exception(reason)

    /**
     * A data class compares ByteArray fields by reference. contentEquals and contentHashCode make
     * two responses with equal bytes compare and hash alike.
     */
    data class Response(val status: Int, val body: ByteArray, val etag: String?) {
        override fun equals(other: Any?): Boolean =
            other is Response && status == other.status &&
                body.contentEquals(other.body) && etag == other.etag

        override fun hashCode(): Int = (status * 31 + body.contentHashCode()) * 31 + (etag?.hashCode() ?: 0)
    }

    /**
     * These strings become Outcome.Skipped reasons, so they are shown to the user.
     */
    companion object {
        const val FINISH_FAILED = "Couldn't finish syncing just now."
        const val BUSY = "Another device is syncing right now."
        const val CANNOT_READ = "This device can't read the synced ledger."
    }
}
