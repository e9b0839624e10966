/*
 * Coordinates desktop ledger sync: it decides whether this computer is paired, through a license
 * or trial device token or an opted-in account session, and drives each round. A round stamps the
 * model's records into the local ledger file and gets the ledger key from the joiner. It then
 * merges with the server, syncs goal photos and hands the merged ledger back to the UI. The
 * observable state and the per-round token and key are shared across these steps. syncPhotos only
 * acts after sync has set roundToken and roundKey in the same round. Approval, blocking, join and
 * restart calls reuse the same credential choice as rounds.
 */
package com.telvovia.desktop.ledgersync

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.telvovia.desktop.goals.GoalPhotoStore
import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.ServerUrl
import com.telvovia.desktop.support.Stats
import com.telvovia.domain.Goal
import com.telvovia.domain.LedgerSyncClient
import com.telvovia.domain.SyncedLedger
import com.telvovia.wire.HttpLedgerTransport
import com.telvovia.wire.KeyRequest
import com.telvovia.wire.KeyWait
import com.telvovia.wire.LedgerFileStore
import com.telvovia.wire.LedgerKeyExchangeClient
import com.telvovia.wire.LedgerKeyHolder
import com.telvovia.wire.LedgerKeyJoiner
import com.telvovia.wire.LedgerWireJson

import java.io.File
import java.time.Instant
import java.util.Locale

/**
 * Drives ledger-sync on the desktop.
 * Owns this computer's sync-key exchange, the pairing, and the round.
 *
 * Sync runs for a paid license, a signed-in account, or a trial device token.
 */
class LedgerSyncCoordinator(
    private val license: LicenseClient,
    private val account: AccountClient,
    private val directory: File = AppStorageDirectory.resolve(),
    private val transport: LedgerSyncClient.Transport = HttpLedgerTransport(ServerUrl.base),
    private val client: LedgerSyncClient = LedgerSyncClient(
        transport,
        LedgerWireJson,
        photoTransport = transport as? LedgerSyncClient.PhotoTransport,
    ),
    private val keyExchange: LedgerKeyExchangeClient = LedgerKeyExchangeClient(ServerUrl.base),
) {
    /**
     * The UI reads the sync status from this. Idle with lastSyncedMillis 0 marks sync as on but
     * with no completed round yet. NeedsKey carries how the key wait currently stands.
     */
    sealed interface State {
        data object Off : State
        data object Syncing : State
        data class Idle(val lastSyncedMillis: Long) : State
        data class Problem(val message: String) : State
        data class NeedsKey(val wait: KeyWait) : State
    }

    /**
     * The state is held in Compose state, so composables reading it recompose when a round or user
     * action changes it. Only this class assigns it.
     */
    var state: State by mutableStateOf(State.Off)
        private set

    private val holder: LedgerKeyHolder = LedgerKeyStore.holder
    /**
     * The third argument probes whether a token works: it is true only when a GET with that token
     * answers status 204. Any thrown error becomes null and so counts as false.
     */
    private val joiner = LedgerKeyJoiner(
        holder,
        keyExchange,
        { token -> runCatching { transport.get(token).status }.getOrNull() == 204 },
        computerLabel(),
    )

    /** The token of the current round, set by [sync] once a key is in hand. */
    private var roundToken: String? = null

    /**
     * Holds the key bytes the joiner returned for this round, paired with roundToken. Both are
     * cleared at the start of every sync call.
     */
    private var roundKey: ByteArray? = null

    /**
     * A bought license's device token takes priority. The trial registration's token is used only
     * when the license has none.
     */
    private fun syncedToken(): String? = license.deviceToken() ?: trialSync.token()

    /** This computer syncs via the signed-in account (a live account session
     *  instead of a device token), opted in per computer. */
    private val accountSyncFlag: File
        get() = File(directory, "ledger-sync-account")
    /**
     * Requires both a signed-in account and the per-computer flag file. After sign-out the flag
     * may remain, but the computer falls back to token sync.
     */
    private val usesAccount: Boolean
        get() = account.signedInEmail != null && accountSyncFlag.isFile

    /** The email this device signed in with, for the connect hub's state line. */
    val signedInEmail: String? get() = account.signedInEmail

    /**
     * The computer counts as paired through the account path or any device token, license or
     * trial.
     */
    val isPaired: Boolean get() = usesAccount || (syncedToken() != null && !syncOffFlag.isFile)

    /** Marks that sync was turned off on this computer, so a device token alone does not pair it. */
    private val syncOffFlag: File
        get() = File(directory, "ledger-sync-off")

    /** Turn sync on for this computer. A signed-in user pairs through the
     *  account; otherwise a trial token is set up if there is no device token
     *  yet. Returns null on success, or the message to show on failure
     *  (offline, trial ended, or unfinished setup). */
    @Suppress("ReturnCount")
    fun enable(): String? {
        // Recorded before any check, so an attempt that later fails still counts.
        Stats.record("feature_used", mapOf("feature" to "sync_turned_on"))
        syncOffFlag.delete()
        // A signed-in user never reaches trial setup; the flag file alone opts this computer into
        // account sync.
        if (account.signedInEmail != null) {
            // An account session syncs this computer; no fresh token to mint.
            directory.mkdirs()
            accountSyncFlag.writeText("on")
            state = State.Idle(lastSyncedMillis = 0)
            return null
        }
        // A trial registration is started only when neither a license nor an earlier trial
        // supplied a token, so enabling twice does not register again.
        if (syncedToken() == null) {
            // Each failure maps to its own message. null means the trial token is now in place and
            // falls through to Idle.
            when (trialSync.start()) {
                TrialSync.Failure.Offline ->
                    return "Couldn't reach telvovia.com. Check your connection and try again."
                TrialSync.Failure.TrialEnded ->
                    return "Sync is part of the full Keep the Diff experience."
                TrialSync.Failure.NotFinished ->
                    return "Sync didn't finish setting up. Try again in a moment."
                null -> Unit
            }
        }
        // State becomes Idle with lastSyncedMillis 0, so the UI shows sync on but never synced
        // until a round runs.
        state = State.Idle(lastSyncedMillis = 0)
        return null
    }

    /** A trial's sync-only device registration, kept separate from any bought
     *  license. */
    private val trialSync = TrialSync(directory, ServerUrl.base)

    /**
     * Property initializers and init blocks run in declaration order, so trialSync and holder are
     * already set when isPaired is evaluated here.
     */
    init {
        // A paired computer without the ledger key waits for one.
        if (isPaired && !LedgerKeyStore.hasKey()) {
            // A wait that was stopped earlier is restored from the key store. Otherwise the
            // computer shows a fresh WAITING state.
            state = State.NeedsKey(LedgerKeyStore.loadStoppedWait() ?: KeyWait.WAITING)
        }
    }

    /** Turn sync off for this computer: drop the pairing and clear this computer's
     *  own ledger file. Data on the server is untouched. */
    fun disable() {
        // Forget any account-sync opt-in too.
        accountSyncFlag.delete()
        directory.mkdirs()
        syncOffFlag.writeText("off")
        // Resets the joiner's key-exchange progress, so a later enable starts the key acquisition
        // over.
        joiner.restarted()
        LedgerFileStore(directory).clear()
        // Forgetting which photos were uploaded makes the next enabled round check every photo
        // against the server again.
        uploadedPhotos.clear()
        state = State.Off
    }

    /** Run one full two-way round, merging the ledger into [model] and saving the
     *  merged ledger. [applyOnUi] runs the model mutation on the UI thread (we fetch
     *  the merged ledger off it). Returns true if the store changed. */
    fun runRound(model: AppModel, applyOnUi: (() -> Unit) -> Unit): Boolean {
        // Unpaired computers skip the round without touching the ledger file or state.
        if (!isPaired) return false

        val store = LedgerFileStore(directory)
        val records = model.syncableRecords
        // The stored ledger is stamped with the model's current records, the current time and this
        // device's id. The result is both what is sent and what is saved when nothing comes back.
        val local = store.load().stamped(
            records.decisions,
            records.goals,
            records.allocations,
            records.plans,
            records.recurringRules,
            Instant.now(),
            LedgerKeyStore.deviceId(),
        )
        // Besides merging, sync sets roundToken and roundKey, which the following syncPhotos calls
        // depend on.
        val merged = sync(local)
        if (merged == null) {
            // Nothing new from the server, but still sync goal photos.
            store.save(local)
            // Photos still sync against the local goals, but only if sync left a token and key and
            // the state is not a problem or missing key.
            syncPhotos(local.goals.map { it.record })
            return false
        }
        // Sync goal photos before applying the merged records (off the UI thread).
        syncPhotos(merged.goals.map { it.record })
        // The model mutation is handed to applyOnUi to run on the UI thread. The merged ledger is
        // saved afterwards, and the method reports true.
        applyOnUi { model.applySynced(merged) }
        store.save(merged)
        return true
    }

    /** Photos already on the server, so we only upload what it doesn't have. */
    private val uploadedPhotos = mutableSetOf<String>()

    /** Bridges goal photos to the local goal-photo store. */
    private val photoFiles = object : LedgerSyncClient.GoalPhotoFiles {
        // Reads a photo's bytes from the local goal-photo store by its ref.
        override fun data(ref: String): ByteArray? = GoalPhotoStore.data(ref)

        // Writes downloaded photo bytes into the local goal-photo store under their ref.
        override fun store(ref: String, bytes: ByteArray): Boolean = GoalPhotoStore.store(ref, bytes)
    }

    /** Upload local goal photos and download missing ones for this round's token +
     *  key. No-op when the round was skipped (no token + key) or isn't open (a
     *  problem or missing-key state). */
    private fun syncPhotos(goals: List<Goal>) {
        val token = roundToken ?: return
        val key = roundKey ?: return
        // A Skipped outcome leaves Problem or NeedsKey even though the token and key are set, so
        // this check keeps photos from syncing in that case.
        if (state is State.Problem || state is State.NeedsKey) return // not open
        // uploadedPhotos is passed in so the client can consult and extend the set across rounds.
        client.syncPhotos(goals, token, key, photoFiles, uploadedPhotos)
    }

    /** Run the wrapped-key round for this computer and return the merged ledger,
     *  or null if nothing changed on the server or the round could not start. */
    private fun sync(local: SyncedLedger): SyncedLedger? {
        // Clear any prior round's target first, so a skipped round never syncs
        // photos using a stale token + key.
        roundToken = null
        roundKey = null

        // The token this round authenticates with: the live account session
        // when signed in and opted in, else the device token. The key
        // exchange below uses the same credential, resolved once per round.
        val token = if (usesAccount) account.sessionTokenForSync() else syncedToken()
        // With no credential the round fails visibly as a Problem rather than silently.
        if (token == null) {
            state = State.Problem("Couldn't reach sync just now.")
            return null
        }

        // The joiner either returns the key bytes or a wait state, so only a keyed round reaches
        // the server.
        when (val result = joiner.obtainKey(token)) {
            is LedgerKeyJoiner.Result.Key -> {
                state = State.Syncing
                roundToken = token
                roundKey = result.bytes
                // Changed returns the merged ledger. Unchanged and Skipped return null. Every
                // keyed outcome then triggers refreshApprovals before the value is returned.
                return when (val outcome = client.sync(local, token, result.bytes)) {
                    is LedgerSyncClient.Outcome.Changed -> {
                        state = State.Idle(lastSyncedMillis = System.currentTimeMillis())
                        outcome.ledger
                    }
                    is LedgerSyncClient.Outcome.Unchanged -> {
                        state = State.Idle(lastSyncedMillis = System.currentTimeMillis())
                        null
                    }
                    is LedgerSyncClient.Outcome.Skipped -> {
                        // This device's key no longer opens the synced ledger.
                        if (outcome.reason == CANNOT_READ) {
                            // This matches the exact CANNOT_READ text. The joiner drops the key
                            // and the state becomes NeedsKey RESTARTED; any other reason is shown
                            // as a Problem.
                            joiner.keyNoLongerOpensLedger()
                            state = State.NeedsKey(KeyWait.RESTARTED)
                        } else {
                            state = State.Problem(outcome.reason)
                        }
                        null
                    }
                }.also {
                    // Pick up any pending approvals after a keyed round.
                    refreshApprovals()
                }
            }
            is LedgerKeyJoiner.Result.Waiting -> {
                // No key yet, so the wait is shown and no server sync happens.
                state = State.NeedsKey(result.wait)
                return null
            }
        }
    }

    /** The credential sync authenticates with, for the key-exchange calls
     *  below, which must use the same token a round does. */
    private fun exchangeToken(): String? =
        if (usesAccount) account.sessionTokenForSync() else syncedToken()

    /** Pull this library's pending join requests and the account's pending
     *  sign-in requests, publish them, and return those whose identity wasn't
     *  already known. When either read fails this returns an empty list, so the
     *  caller must not treat it as the requests being gone. */
    fun refreshApprovals(): List<KeyRequest> {
        val requests = mutableListOf<KeyRequest>()
        // This tracks whether every attempted read returned. An unreadable source makes the whole
        // result empty, not partial.
        var readsSucceeded = true
        if (isPaired && LedgerKeyStore.hasKey()) {
            // Join requests are read only when this computer holds the key, since only then could
            // it approve one.
            val pending = exchangeToken()
                ?.let(keyExchange::pendingKeyRequests)
            if (pending == null) readsSucceeded = false else requests.addAll(pending)
        }
        if (account.signedInEmail != null) {
            val signIn = account.sessionTokenForSync()?.let(keyExchange::signInRequests)
            if (signIn == null) readsSucceeded = false else requests.addAll(signIn)
        }
        // Example: 2 join requests read, but the sign-in read returns null, so this returns an
        // empty list and nothing is published.
        if (!readsSucceeded) return emptyList()
        // Known identities are read before publishing, so the filter keeps only requests new since
        // the last publish.
        val known = SyncApprovals.knownIdentities()
        SyncApprovals.publish(requests)
        return requests.filter { it.identity !in known }
    }

    /** Allow one pending request. Returns true when the answer reached the server
     *  or the request had expired; false when sending failed or no token or key
     *  is available, so the caller keeps the item and the user can retry. */
    fun allow(request: KeyRequest): Boolean {
        // Browser sign-in requests take a separate path that uses the account session, not the
        // exchange token.
        if (request.isSignIn) return answerSignIn(request, allow = true)
        val token = exchangeToken() ?: return false
        // Approving needs this computer's own ledger key; without one, false keeps the request for
        // retry.
        val key = holder.loadKey() ?: return false
        return when (joiner.allow(token, key, request)) {
            LedgerKeyExchangeClient.AllowResult.SENT,
            LedgerKeyExchangeClient.AllowResult.EXPIRED -> {
                // Dismissed whether sent or expired.
                SyncApprovals.answered(request)
                true
            }
            // FAILED leaves the request published so the user can try again.
            LedgerKeyExchangeClient.AllowResult.FAILED -> false
        }
    }

    /** Block one pending request. */
    fun block(request: KeyRequest) {
        // The result of a sign-in block is dropped, so the caller gets no retry signal.
        if (request.isSignIn) {
            answerSignIn(request, allow = false)
            return
        }
        // Without a token the block is silently not sent, and the request stays listed.
        val token = exchangeToken() ?: return
        // Dismissed only once the server accepted the block.
        if (joiner.block(token, request)) SyncApprovals.answered(request)
    }

    /** Answer one pending browser sign-in: allowing seals the key for the
     *  request's public key and sends it under the sign-in reference; blocking
     *  sends no key. */
    private fun answerSignIn(request: KeyRequest, allow: Boolean): Boolean {
        // Sign-in answers always use the account session, even if this computer syncs by device
        // token.
        val token = account.sessionTokenForSync() ?: return false
        // A key is sealed only when allowing and the request carries a public key. Otherwise the
        // answer is sent with a null key.
        val key = if (allow && request.publicKey.length > 0) joiner.sealKeyFor(request) else null
        return when (keyExchange.answerSignIn(token, request.signInRef ?: "", allow, key)) {
            LedgerKeyExchangeClient.AllowResult.SENT,
            LedgerKeyExchangeClient.AllowResult.EXPIRED -> {
                SyncApprovals.answered(request)
                true
            }
            LedgerKeyExchangeClient.AllowResult.FAILED -> false
        }
    }

    /** Ask this library's approved computers for the ledger key. No-op without
     *  a token. */
    fun askToJoin() {
        // The token comes from exchangeToken, so the join request uses the same credential as
        // rounds.
        val token = exchangeToken() ?: return
        joiner.askToJoin(token)
        // State moves to waiting right after asking, whatever the request's result.
        state = State.NeedsKey(KeyWait.WAITING)
    }

    /** Ask the server to send a sync restart code for the signed-in account. */
    fun restartSyncSend(): LedgerKeyExchangeClient.RestartReply? =
        account.sessionTokenForSync()?.let(keyExchange::restartSyncSend)

    /** Confirm the mailed restart code. On a successful reply this computer
     *  restarts its key exchange and goes back to idle. */
    fun restartSyncConfirm(code: String): LedgerKeyExchangeClient.RestartReply? =
        account.sessionTokenForSync()?.let { keyExchange.restartSyncConfirm(it, code) }?.also { reply ->
            if (reply.ok) {
                // Let the next round acquire the fresh key.
                joiner.restarted()
                // State returns to Idle at 0 without a round. The next runRound then asks the
                // restarted joiner for the fresh key.
                state = State.Idle(0L)
            }
        }

    private companion object {
        /**
         * sync compares a Skipped reason to this exact text to tell a key mismatch from other
         * problems.
         */
        const val CANNOT_READ = "This device can't read the synced ledger."

        /** A readable label for this computer, from the OS name. */
        fun computerLabel(): String {
            // The lowercased OS name decides the label. For example "Mac OS X" contains "mac" and
            // gives "Mac". "Windows 11" contains "win" and gives "Windows PC". A missing property
            // gives "Computer".
            val os = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT)
            return when {
                "mac" in os -> "Mac"
                "win" in os -> "Windows PC"
                else -> "Computer"
            }
        }
    }
}
