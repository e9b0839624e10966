package com.telvovia.desktop.ledgersync

import androidx.compose.runtime.mutableStateOf
import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.ServerUrl
import com.telvovia.domain.LedgerSyncClient
import com.telvovia.domain.SyncedLedger
import com.telvovia.wire.HttpLedgerTransport
import com.telvovia.wire.KeyRequest
import com.telvovia.wire.KeyWait
import com.telvovia.wire.LedgerFileStore
import com.telvovia.wire.LedgerKeyExchangeClient
import com.telvovia.wire.LedgerKeyJoiner
import com.telvovia.wire.LedgerWireJson
import java.io.File
import java.time.Instant

/**
 * Owns ledger sync for the desktop: the state the UI reads, and the run that drives a round.
 * Each round stamps the local ledger, merges it with the server and stores the merged result.
 */
class LedgerSyncCoordinator(
    private val license: LicenseClient,
    private val account: AccountClient,
    private val directory: File = AppStorageDirectory.resolve(),
    private val transport: LedgerSyncClient.Transport = HttpLedgerTransport(ServerUrl.base),
    private val client: LedgerSyncClient = LedgerSyncClient(transport, LedgerWireJson),
    private val keyExchange: LedgerKeyExchangeClient = LedgerKeyExchangeClient(ServerUrl.base),
) {
    sealed interface State {
        /** Sync is off on this computer. */
        data object Off : State
        /** Paired and working. */
        data class Idle(val lastSyncedMillis: Long) : State
        data object Syncing : State
        /** Something needs attention; [message] is shown to the user. */
        data class Problem(val message: String) : State
        /** Paired, but this device can't read the ledger yet. */
        data class NeedsKey(val wait: KeyWait) : State
    }

    /**
     * Backed by Compose state, so composables that read `state` recompose whenever `setState`
     * replaces the value.
     */
    private val stateHolder = mutableStateOf<State>(State.Off)
    val state: State get() = stateHolder.value
    private fun setState(state: State) { stateHolder.value = state }

    /** Key holder from the shared key store. */
    private val holder = LedgerKeyStore.holder

    private val joiner = LedgerKeyJoiner(
        holder,
        keyExchange,
        { token -> runCatching { transport.get(token).status }.getOrNull() == 204 },
        computerLabel(),
    )

    /** The device token for a trial; paid keys come from [LicenseClient]. */
    private val trialSync = TrialSync(directory, ServerUrl.base)

    init {
        // A paired computer without a key starts out waiting for one.
        if (isPaired() && !LedgerKeyStore.hasKey()) {
            // Restores a stopped wait saved earlier if there is one. Otherwise it starts in the
            // plain waiting state.
            setState(State.NeedsKey(LedgerKeyStore.loadStoppedWait() ?: KeyWait.WAITING))
        }
    }

    /**
     * A license device token takes precedence over the trial token. The trial token is only
     * consulted when the license has none.
     */
    private fun deviceToken(): String? = license.deviceToken() ?: trialSync.token()

    /** Marker file whose presence means sync runs over the account session. */
    private val accountSyncFlag: File get() = File(directory, "ledger-sync-account")

    /** True while account sync is the one serving this computer, rather than the paid key. */
    private val usesAccount: Boolean
        get() = account.signedInEmail != null && accountSyncFlag.isFile

    /** The account this computer syncs under, when sync runs over an account session. */
    val signedInEmail: String? get() = account.signedInEmail

    /** Whether sync is set up here, over the account session or a device token. */
    fun isPaired(): Boolean = usesAccount || deviceToken() != null

    /**
     * Turns sync on for this computer. With an account signed in it only sets the account flag.
     * Without one it starts a trial when no device token exists yet. Returns the failure message
     * to show, or null on success.
     */
    fun enable(): String? {
        if (account.signedInEmail != null) {
            // No trial, and nothing in the ledger is touched — this is purely the flag the sync
            // loop reads.
            directory.mkdirs()
            accountSyncFlag.writeText("on")
            // Zero means paired but not yet synced. The same value is used after pairing and after
            // a confirmed restart.
            setState(State.Idle(0))
            return null
        }
        // A computer that already has a device token skips the trial entirely and is reported as
        // enabled.
        if (deviceToken() == null) when (val failure = trialSync.start()) {
                null -> Unit
                TrialSync.Failure.Offline ->
                    return "Couldn't reach ledgerhub.example. Check your connection and try again."
                TrialSync.Failure.TrialEnded -> return "Sync is part of Plus."
                TrialSync.Failure.NotFinished ->
                    return "Sync didn't finish setting up. Try again in a moment."
            }
        // Paired. Nothing is downloaded here.
        setState(State.Idle(0))
        return null
    }

    /**
     * Turns sync off on this computer only: drops the account flag, resets the key joiner and
     * forgets the local copy of the ledger.
     */
    fun disable() {
        // Dropping the flag first means `usesAccount` is false from here on, even while the
        // account stays signed in.
        accountSyncFlag.delete()
        joiner.restarted()
        LedgerFileStore(directory).clear()
        setState(State.Off)
    }

    /**
     * Runs one round: merges the full device ledger with the server, then stores what came back.
     *
     * [applyOnUi] runs the given block on the UI thread.
     *
     * Returns true when a merged ledger came back and was applied.
     */
    fun runRound(
        model: AppModel,
        applyOnUi: (() -> Unit) -> Unit,
    ): Boolean {
        if (!isPaired()) return false
        val fileStore = LedgerFileStore(directory)

        // The full picture: everything on this computer, including decisions and records the
        // screens don't display.
        val records = model.syncableRecords
        // The stored ledger is stamped with the current records, time and device id before
        // anything is sent. This way local edits survive even when the round fails.
        val local = fileStore.load().stamped(
            records.decisions,
            records.goals,
            records.allocations,
            records.plans,
            records.recurringRules,
            Instant.now(),
            LedgerKeyStore.deviceId(),
        )
        val result = sync(local)

        // Null covers a missing token, a missing key, an unchanged server ledger and a skipped
        // round. In every one of these cases the stamped local copy is what gets saved.
        if (result == null) {
            // Nothing merged this time; keep the stamped local changes for the next round.
            fileStore.save(local)
            return false
        }

        // The merged result is applied to the model on the UI thread before it is written to disk.
        applyOnUi { model.applySynced(result) }
        fileStore.save(result)
        return true
    }

    /** Returns the merged ledger, or null when this call could not read it. */
    private fun sync(local: SyncedLedger): SyncedLedger? {
        // With an account signed in and the flag on, the account session is used instead of this
        // device's token.
        val token = (if (usesAccount) account.sessionTokenForSync() else deviceToken())
            ?: run { setState(State.Problem("Couldn't reach sync just now.")); return null }

        // The ledger is not contacted until a key is in hand. A waiting device returns before the
        // state becomes Syncing.
        val key = when (val res = joiner.obtainKey(token)) {
            is LedgerKeyJoiner.Result.Key -> res.bytes

            is LedgerKeyJoiner.Result.Waiting -> {
                // Not a fault: there is no key for this device yet.
                setState(State.NeedsKey(res.wait))
                return null
            }
        }

        setState(State.Syncing)
        val outcome = client.sync(local, token, key)

        // Unchanged yields null here, so `runRound` reports false and keeps the stamped local
        // ledger.
        val merged = when (outcome) {
            is LedgerSyncClient.Outcome.Changed -> {
                setState(State.Idle(System.currentTimeMillis()))
                outcome.ledger
            }

            is LedgerSyncClient.Outcome.Unchanged -> {
                setState(State.Idle(System.currentTimeMillis()))
                null
            }

            is LedgerSyncClient.Outcome.Skipped -> {
                // A key that no longer opens the ledger means asking for access again rather than
                // showing an error.
                if (outcome.reason == CANNOT_READ) {
                    joiner.keyNoLongerOpensLedger()
                    setState(State.NeedsKey(KeyWait.RESTARTED))
                } else {
                    setState(State.Problem(outcome.reason))
                }
                null
            }
        }

        // Keep the approval list current after each round.
        refreshApprovals()
        return merged
    }

    /**
     * Fetches pending key and sign-in requests, publishes them, and returns those not already
     * known. Returns an empty list when any fetch failed.
     */
    fun refreshApprovals(): List<KeyRequest> {
        val requests = mutableListOf<KeyRequest>()
        var fetched = true

        // This computer's own key requests only matter once it holds a key.
        if (isPaired() && LedgerKeyStore.hasKey()) {
            val token = exchangeToken()
            val own = token?.let { keyExchange.pendingKeyRequests(it) }
            // A null reply marks the whole refresh as failed, even if the other fetch succeeds.
            if (own == null) fetched = false else requests += own
        }
        if (account.signedInEmail != null) {
            val token = account.sessionTokenForSync()
            val signIn = token?.let { keyExchange.signInRequests(it) }
            if (signIn == null) fetched = false else requests += signIn
        }

        // Publish only once every fetch has come back.
        if (!fetched) return emptyList()
        // Known identities are read before publishing. As a result, the returned list holds only
        // requests that were not shown before this call.
        val shown = SyncApprovals.knownIdentities()
        SyncApprovals.publish(requests)
        return requests.filterNot { it.identity in shown }
    }

    /** Hands a request the ledger key, or answers a sign-in request with a yes. */
    fun allow(request: KeyRequest): Boolean {
        // A sign-in is answered with the account session rather than through the key exchange.
        if (request.isSignIn) return answerSignIn(request, allow = true)
        // Returns false without contacting the exchange when there is no token or no stored key.
        val token = exchangeToken() ?: return false
        val key = holder.loadKey() ?: return false
        // EXPIRED is counted as answered, so the request leaves the list. Only FAILED keeps it
        // there and returns false.
        return when (joiner.allow(token, key, request)) {
            LedgerKeyExchangeClient.AllowResult.SENT,
            LedgerKeyExchangeClient.AllowResult.EXPIRED -> {
                // Expired counts as answered, so it is removed from the list.
                SyncApprovals.answered(request)
                true
            }
            LedgerKeyExchangeClient.AllowResult.FAILED -> false
        }
    }

    /**
     * Gives no result to the caller. A request stays listed when there is no token or the block is
     * not confirmed.
     */
    fun block(request: KeyRequest) {
        if (request.isSignIn) { answerSignIn(request, allow = false); return }
        val token = exchangeToken() ?: return
        if (joiner.block(token, request)) SyncApprovals.answered(request)
    }

    /** The token the key exchange is spoken with: the account session or this device's token. */
    private fun exchangeToken(): String? =
        if (usesAccount) account.sessionTokenForSync() else deviceToken()

    /** Answers an account sign-in request on this device's own session. */
    private fun answerSignIn(request: KeyRequest, allow: Boolean): Boolean {
        val session = account.sessionTokenForSync() ?: return false
        // The key is sealed only when allowing a request that carries a public key.
        val wrapped = if (allow && request.publicKey.isNotEmpty()) joiner.sealKeyFor(request) else null
        val answer = keyExchange.answerSignIn(session, request.signInRef.orEmpty(), allow, wrapped)
        // A failed answer is not cleared from the shown list.
        return when (answer) {
            LedgerKeyExchangeClient.AllowResult.SENT,
            LedgerKeyExchangeClient.AllowResult.EXPIRED -> {
                SyncApprovals.answered(request)
                true
            }
            LedgerKeyExchangeClient.AllowResult.FAILED -> false
        }
    }

    /** Asks to join the ledger and waits for another device to hand over the key. */
    fun askToJoin() {
        val token = exchangeToken() ?: return
        joiner.askToJoin(token)
        // The state moves to waiting whatever `askToJoin` does on the server side.
        setState(State.NeedsKey(KeyWait.WAITING))
    }

    /**
     * Phase one of the reset: asks the server to send a code to the signed-in account. Null when
     * no account is signed in.
     */
    fun restartSyncSend(): LedgerKeyExchangeClient.RestartReply? {
        val session = account.sessionTokenForSync() ?: return null
        return keyExchange.restartSyncSend(session)
    }

    /** Phase two: confirms the code; on success resets the key joiner and goes back to idle. */
    fun restartSyncConfirm(code: String): LedgerKeyExchangeClient.RestartReply? {
        val session = account.sessionTokenForSync() ?: return null
        val reply = keyExchange.restartSyncConfirm(session, code)
        // A null reply or a refused code leaves the joiner and the state unchanged.
        if (reply?.ok == true) {
            joiner.restarted()
            setState(State.Idle(0))
        }
        return reply
    }

    private companion object {
        const val CANNOT_READ = "This device can't read the synced ledger."

        fun computerLabel(): String {
            // A missing `os.name` becomes empty and yields "Computer". For example, "Mac OS X"
            // lowercases to "mac os x" and matches the first branch.
            val os = System.getProperty("os.name")?.lowercase().orEmpty()
            return when {
                "mac" in os -> "Mac"
                "win" in os -> "Windows PC"
                else -> "Computer"
            }
        }
    }
}
