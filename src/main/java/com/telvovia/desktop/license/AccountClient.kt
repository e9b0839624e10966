/*
 * Keeps the desktop's account session and runs each way of signing in against the account server:
 * an emailed code, a browser flow answered on a loopback port, and a pending sign-in that is
 * polled until it is finished elsewhere. Every flow ends in adopt, which either records a pending
 * id on disk or saves the rotating refresh token through save and holds the session token in
 * memory. Calls that need a session go through authorized or attachStripe, which call refresh when
 * no token is held and retry once after a 401. A purchase claim is parked on disk by
 * savePendingClaim and attached by claimPending once a stored sign-in exists. All files live in
 * the store file's directory.
 */
package com.telvovia.desktop.license

import com.telvovia.desktop.ledgersync.LedgerKeyStore
import com.telvovia.desktop.support.AccountLink
import com.telvovia.desktop.support.JourneyReporter
import com.telvovia.desktop.support.ServerUrl
import com.telvovia.desktop.support.Stats
import com.telvovia.desktop.support.replaceFileAtomically
import com.telvovia.desktop.support.restrictToOwner
import com.telvovia.wire.PendingSignIn
import com.telvovia.wire.ensurePendingPublicKey
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import java.util.UUID

/**
 * The desktop's account sessions, and how a purchase reaches them.
 *
 * On disk are the rotating refresh token and the account's email, held
 * together with this install's fingerprint. The short-lived session token is
 * kept only in memory and is fetched again from the refresh token when needed.
 *
 * Offline the gate is whatever was last decided; see [refresh].
 */
class AccountClient(
    private val storeFile: File,
    private val baseUrl: String = ServerUrl.base,
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .build(),
) {
    /**
     * Null means no session is held; authorized, attachStripe and sessionTokenForSync then call
     * refresh to fill it, and it is cleared on any 401 and by signOut.
     */
    private var sessionToken: String? = null

    /** The gate decision made at the last successful sign-in. */
    @Volatile
    var lastHasAccess: Boolean = false
        /**
         * Only adopt assigns this; refresh returns its decision to the caller without updating it.
         */
        private set

    /** What provider the current browser sign-in started with. */
    @Volatile
    private var browserProvider: String? = null

    /** How the current sign-in was made, reported once it completes. */
    @Volatile
    private var signInMethod: String? = null

    /** Where the id of an open sign-in lives between launches. */
    private val pendingFile get() = File(storeFile.parentFile, "pending-sign-in")

    /**
     * Send the account-link for the terms, but only against the real server.
     * The token suppliers let the link refresh the session when it has to.
     */
    private fun linkTermsToAccount(method: String?) {
        // Against any other base URL no link is sent at all.
        if (baseUrl != ServerUrl.base) return
        val dir = storeFile.parentFile ?: File(".")
        // The first supplier hands over the current token; the second runs refresh and returns
        // whatever token that left, which is still null when the server could not be reached.
        AccountLink.send(method, dir, { sessionToken }, {
            refresh()
            sessionToken
        })
    }

    /** At launch, link the terms to the account if that is still due. */
    fun linkTermsIfNeeded() {
        // Without a parent directory there is nowhere to keep the link state, so nothing is
        // checked.
        val dir = storeFile.parentFile ?: return
        if (baseUrl != ServerUrl.base) return
        // Whether a sign-in is stored is judged by readStored finding a complete session file.
        if (AccountLink.dueAtLaunch(readStored() != null, AccountLink.isDevelopmentRun(), dir)) {
            linkTermsToAccount(null)
        }
    }

    /**
     * Read from disk on every access, so it turns null as soon as signOut deletes the file or the
     * file lacks the email or refresh token.
     */
    val signedInEmail: String? get() = readStored()?.email

    /** The in-flight sign-in id, if one is on disk. */
    val pendingSignInId: String?
        get() = runCatching {
            // A blank file counts as no pending sign-in, and any read error also gives null.
            pendingFile.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()

    /**
     * Ask for a sign-in code. Returns the server's refusal, or null on
     * success.
     */
    fun requestCode(email: String): String? {
        // Returns null for success and a message for anything else, so callers only test for null.
        return try {
            val response = post("/api/account/code", mapOf("email" to email.trim()))
            when (response.statusCode()) {
                200 -> null
                // On 429 the server's own error text is shown when it sends one.
                429 -> stringField(response.body(), "error")
                    ?: "That is a lot of requests in a short time. Please try again later."
                else -> "Couldn't send a code just now. Try again in a moment."
            }
        } catch (_: Exception) {
            "Couldn't reach accounts.example. Check your connection and try again."
        }
    }

    /** Exchange the code for a session. */
    fun signIn(email: String, code: String): SignInResult = tracked("email") {
        // Set before the request so tracked reports "email", and adopt passes it on when linking
        // the terms.
        signInMethod = "email"
        try {
            // Only digits of the code are sent, so a typed "123 456" goes out as "123456".
            val response = post(
                "/api/account/verify",
                mapOf(
                    "email" to email.trim(),
                    "code" to code.filter { it.isDigit() },
                    "deviceFingerprint" to deviceFingerprint(),
                    "deviceLabel" to deviceLabel(),
                ),
            )
            adopt(response, email)
        } catch (_: Exception) {
            // Any exception, not only a network one, becomes Offline, and nothing is saved.
            SignInResult.Offline
        }
    }

    /** Record the start of a sign-in and, when it ends in a session, its completion. */
    private fun tracked(provider: String, call: () -> SignInResult): SignInResult {
        // Every attempt counts as a start; only a SignedIn result counts as a completion, so
        // Pending, Refused and Offline results show up as starts alone.
        Stats.record("sign_in_started", mapOf("provider" to provider))
        val result = call()
        if (result is SignInResult.SignedIn) {
            Stats.record("sign_in_completed", mapOf("provider" to provider))
            // signInMethod is set inside call, so this reports the actual method (for a browser
            // sign-in the provider name) and falls back to the provider label when it is null.
            JourneyReporter.report("signin", signInMethod ?: provider)
        }
        return result
    }

    /**
     * Start a browser sign-in whose answer comes back to a loopback listener
     * on [port]. Returns the URL to open in the system browser, or the error
     * when the flow was refused before it could start.
     */
    fun startBrowserSignIn(
        provider: String,
        state: String,
        nonce: String,
        port: Int,
    ): Pair<String?, String?> {
        return try {
            // Remembered before the request so finishBrowserSignIn can report it; a later start
            // overwrites it.
            browserProvider = provider
            val response = post(
                "/api/account/web/start",
                mapOf(
                    "provider" to provider,
                    "state" to state,
                    "nonce" to nonce,
                    "port" to port.toString(),
                    "deviceFingerprint" to deviceFingerprint(),
                    "deviceLabel" to deviceLabel(),
                ),
            )
            val body = response.body()
            val url = stringField(body, "url")
            // Both a 200 and a url field are needed; a 200 without a url is treated as an error
            // with the server's message or the default text.
            if (response.statusCode() == 200 && url != null) {
                Pair(url, null)
            } else {
                Pair(
                    null,
                    stringField(body, "error") ?: "That didn't work. Try again in a moment.",
                )
            }
        } catch (_: Exception) {
            Pair(null, "Couldn't reach accounts.example. Check your connection and try again.")
        }
    }

    /** Spend the one-time code the loopback handed us for the state we minted. */
    fun finishBrowserSignIn(state: String, code: String): SignInResult = tracked("browser") {
        // The provider remembered by startBrowserSignIn; when no start happened in this process it
        // is null and tracked falls back to "browser".
        signInMethod = browserProvider
        try {
            val response = post(
                "/api/account/web/finish",
                mapOf("state" to state, "code" to code),
            )
            // No email was typed, so the saved email must come from the answer's email field;
            // otherwise "".trim().lowercase() stores an empty email.
            adopt(response, "")
        } catch (_: Exception) {
            SignInResult.Offline
        }
    }

    /**
     * Ask where an open sign-in got to. The caller names the step ("poll", or
     * "cancel" on the way out). What comes back is decided by
     * [PendingSignIn.poll]; this only carries the answer and clears what is
     * no longer pending.
     */
    fun pendingStep(step: String = "poll"): PendingSignIn.Poll {
        // With no pending id on disk the answer is Gone without any network call.
        val id = pendingSignInId ?: return PendingSignIn.Poll.Gone
        // The public key from ensurePendingPublicKey is sent Base64-encoded with every poll and
        // cancel.
        val key = Base64.getEncoder()
            .encodeToString(ensurePendingPublicKey(LedgerKeyStore.holder))
        val response = try {
            http.send(
                request("/api/account/pending")
                    .header("content-type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(PendingSignIn.requestBody(id, step, key)))
                    .build(),
                HttpResponse.BodyHandlers.ofString(),
            )
        } catch (_: Exception) {
            // A failed request says Unknown and keeps the pending file, so the next poll can ask
            // again.
            return PendingSignIn.Poll.Unknown
        }
        // PendingSignIn.poll decides the kind of answer from the status and body alone.
        val poll = PendingSignIn.poll(response.statusCode(), response.body())
        when {
            poll is PendingSignIn.Poll.SignedIn -> {
                // Read by adopt when it links the terms to the account.
                signInMethod = "passkey"
                // Adopt the session from this answer, then forget the
                // pending sign-in.
                val adopted = adopt(response.statusCode(), response.body(), "")
                // The pending file is deleted whether or not adopt stored a session; when it did
                // not, the caller sees Unknown rather than SignedIn.
                runCatching { pendingFile.delete() }
                if (adopted !is SignInResult.SignedIn) return PendingSignIn.Poll.Unknown
            }
            // A Gone or Blocked answer, or any cancel step, clears both the file and the pending
            // key request; every other answer leaves them for the next poll.
            poll is PendingSignIn.Poll.Gone ||
                poll is PendingSignIn.Poll.Blocked ||
                step == "cancel" -> clearPending()
            else -> Unit
        }
        return poll
    }

    /** Forget the pending sign-in and its pending key request. */
    fun clearPending() {
        runCatching { pendingFile.delete() }
        LedgerKeyStore.clearPendingRequest()
    }

    /** The passkeys this account has, or null when they couldn't be fetched. */
    fun passkeys(): List<Passkey>? =
        authorized { token ->
            val response = http.send(
                request("/api/account/passkeys").header("authorization", "Bearer $token")
                    .GET().build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            // authorized passes the body on only for a 200, so parsePasskeys never sees an error
            // body.
            response.statusCode() to response.body()
        }?.let(::parsePasskeys)

    /** Revoke one passkey; returns the list the server answers with. */
    fun removePasskey(id: String): List<Passkey>? =
        authorized { token ->
            val response = post("/api/account/passkeys/remove", mapOf("id" to id), token)
            response.statusCode() to response.body()
        }?.let(::parsePasskeys)

    /**
     * Matches each brace-free object with a string id; missing id and createdAt become "", so
     * {"id":"a","label":"x"} gives Passkey(id="a", label="x", createdAt="", lastUsedAt=null).
     */
    private fun parsePasskeys(body: String): List<Passkey> =
        Regex("\\{[^{}]*\"id\"\\s*:\\s*\"[^\"]*\"[^{}]*\\}")
            .findAll(body)
            .map {
                val item = it.value
                Passkey(
                    id = stringField(item, "id").orEmpty(),
                    label = stringField(item, "label"),
                    createdAt = stringField(item, "createdAt").orEmpty(),
                    lastUsedAt = stringField(item, "lastUsedAt"),
                )
            }
            .toList()

    /**
     * Store a session answer, or say what was refused. Shared by every
     * sign-in flow, so each leaves the same stored session.
     */
    private fun adopt(response: HttpResponse<String>, typedEmail: String): SignInResult =
        adopt(response.statusCode(), response.body(), typedEmail)

    private fun adopt(status: Int, body: String, typedEmail: String): SignInResult {
        // The pending check applies only to a 200; a pending answer returns before any refresh
        // token is looked for, and leaves the stored session untouched.
        if (status == 200) {
            // A sign-in that has to be finished elsewhere answers with a
            // pending id rather than a session. What is stored is where to
            // come back to.
            PendingSignIn.started(body)?.let { started ->
                pendingFile.parentFile?.mkdirs()
                // pendingSignInId reads this id back on later launches.
                pendingFile.writeText(started.id)
                restrictToOwner(pendingFile)
                return SignInResult.Pending(
                    id = started.id,
                    expiresAtMillis = started.expiresAtMillis,
                )
            }
        }
        val refresh = stringField(body, "refreshToken")
        // A non-200, or a 200 without a refresh token, is Refused; nothing is stored and the
        // session token is left as it was.
        if (status != 200 || refresh == null) {
            return SignInResult.Refused(
                stringField(body, "error") ?: "That didn't work. Try again in a moment.",
            )
        }
        val email = stringField(body, "email")
            ?: typedEmail.trim().lowercase()
        save(Stored(email = email, refreshToken = refresh))
        // May become null when the answer carries no session token; the next authorized call then
        // refreshes.
        sessionToken = stringField(body, "sessionToken")
        // A missing hasAccess field counts as no access.
        lastHasAccess = boolField(body, "hasAccess") ?: false
        // The session is saved and held first, so the link's token suppliers can find it.
        linkTermsToAccount(signInMethod)
        return SignInResult.SignedIn(email = email, hasAccess = lastHasAccess)
    }

    /**
     * Trade the stored refresh token for a session token, saving a new refresh
     * token when one comes back. Returns the gate decision, or null when it
     * could not be reached: a network is not a verdict.
     */
    fun refresh(): Boolean? {
        // With no stored sign-in the answer is false, a verdict, rather than null.
        val stored = readStored() ?: return false
        return try {
            val response = post(
                "/api/session",
                mapOf(
                    "refreshToken" to stored.refreshToken,
                    "deviceLabel" to deviceLabel(),
                ),
            )
            val body = response.body()
            when (response.statusCode()) {
                200 -> {
                    // The refresh token rotates; it is replaced only when a new one comes back,
                    // and copy keeps the email and deviceId.
                    stringField(body, "refreshToken")?.let { save(stored.copy(refreshToken = it)) }
                    sessionToken = stringField(body, "sessionToken")
                    boolField(body, "hasAccess") ?: false
                }
                // Revoked or expired. Forget it.
                401 -> {
                    // signOut deletes the session file and the link state, so signedInEmail
                    // becomes null.
                    signOut()
                    false
                }
                else -> null
            }
        } catch (_: Exception) {
            // Any failure gives null and keeps the stored refresh token for a later try.
            null
        }
    }

    /** The devices signed in to this account, or null when they couldn't be fetched. */
    fun devices(): List<Device>? = authorized { token ->
        val response = http.send(
            request("/api/account/devices").header("authorization", "Bearer $token")
                .GET().build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        response.statusCode() to response.body()
    }?.let(::parseDevices)

    /** Sign one device out; returns the list the server answers with. */
    fun removeDevice(id: String): List<Device>? = authorized { token ->
        val response = post("/api/account/devices", mapOf("deviceId" to id), token)
        response.statusCode() to response.body()
    }?.let(::parseDevices)

    /**
     * Hand a Stripe checkout session to the server to attach to this account.
     * A 401 drops the session token and tries once more with a fresh one.
     */
    fun attachStripe(sessionId: String, linkCode: String?): AttachResult {
        // Two passes: a 401 on the first clears the token, so the second pass refreshes before
        // trying again.
        for (attempt in 0..1) {
            // When refresh cannot produce a token this is Refused(401, ""), which claimPending
            // treats as keep-and-wait.
            val token = sessionToken ?: run {
                refresh()
                sessionToken ?: return AttachResult.Refused(401, "")
            }
            val fields = mutableMapOf("session_id" to sessionId)
            // A null or blank link code is left out of the request entirely.
            if (!linkCode.isNullOrBlank()) fields["link_code"] = linkCode
            val response = try {
                post("/api/account/attach-stripe", fields, token)
            } catch (_: Exception) {
                // A network failure leaves the outcome unknown, so it is TryLater rather than a
                // refusal.
                return AttachResult.TryLater
            }
            when (response.statusCode()) {
                200 -> return AttachResult.Attached
                401 -> {
                    sessionToken = null
                    if (attempt == 1) {
                        return AttachResult.Refused(
                            401,
                            stringField(response.body(), "error").orEmpty(),
                        )
                    }
                }
                // Rate limiting and unavailability are treated as temporary.
                429, 503 -> return AttachResult.TryLater
                else -> return AttachResult.Refused(
                    response.statusCode(),
                    stringField(response.body(), "error").orEmpty(),
                )
            }
        }
        return AttachResult.TryLater
    }

    /**
     * One device as the account lists it; lastSeenAt is the server's string, empty when missing,
     * and isCurrent is false when the field is absent.
     */
    data class Device(
        val id: String,
        val label: String?,
        val lastSeenAt: String,
        val isCurrent: Boolean,
    )

    /** A passkey as this account lists it. */
    data class Passkey(
        val id: String,
        val label: String?,
        val createdAt: String,
        val lastUsedAt: String?,
    )

    /**
     * The outcome of every sign-in flow; Offline means an exception was thrown before any answer
     * could be used.
     */
    sealed interface SignInResult {
        data class SignedIn(val email: String, val hasAccess: Boolean) : SignInResult
        data class Refused(val message: String) : SignInResult
        data object Offline : SignInResult
        /**
         * No session arrived yet: the sign-in has to be finished elsewhere.
         * The id is the handle for asking after it.
         */
        data class Pending(val id: String, val expiresAtMillis: Long) : SignInResult
    }

    /**
     * What attachStripe and claimPending return; only Attached and non-401 refusals end a saved
     * claim.
     */
    sealed interface AttachResult {
        /** The purchase now belongs to this account. */
        data object Attached : AttachResult
        /** The server refused it; `message` is the server's own words. */
        data class Refused(val status: Int, val message: String) : AttachResult
        /** We don't know whether it happened; worth offering again. */
        data object TryLater : AttachResult
    }

    /**
     * The session file's contents; deviceId may be absent from a file, and save fills it in.
     */
    private data class Stored(
        val email: String,
        val refreshToken: String,
        // This install's fingerprint, kept with the session.
        val deviceId: String? = null,
    )

    /**
     * A missing file, an unreadable one, or one without email or refresh token all give null;
     * runCatching is inline, so the returns inside leave readStored directly.
     */
    private fun readStored(): Stored? = runCatching {
        if (!storeFile.isFile) return null
        val text = storeFile.readText()
        Stored(
            email = stringField(text, "email") ?: return null,
            refreshToken = stringField(text, "refreshToken") ?: return null,
            deviceId = stringField(text, "deviceId"),
        )
    }.getOrNull()

    /** Write the session file atomically, readable only by its owner. */
    private fun save(stored: Stored) {
        storeFile.parentFile?.mkdirs()
        // Keep the identity already stored; only fall back to the install's
        // fingerprint when there is none.
        val deviceId = stored.deviceId
            ?: readStored()?.deviceId
            ?: deviceFingerprint()
        // Written to a temporary file and restricted before it takes the real name, so a crash
        // leaves the old session file whole.
        val temp = File(storeFile.parentFile, storeFile.name + ".tmp")
        temp.writeText(
            "{\"email\":\"${jsonEscaped(stored.email)}\",\"refreshToken\":\"${jsonEscaped(stored.refreshToken)}\",\"deviceId\":\"$deviceId\"}",
        )
        restrictToOwner(temp)
        replaceFileAtomically(temp, storeFile)
    }

    /** A stable per-install identifier, so one desktop is one device in the account. */
    private fun deviceFingerprint(): String {
        // The first call writes a random UUID; later calls read it back, so the device keeps one
        // id across sign-ins.
        val idFile = File(storeFile.parentFile, "account-device-id")
        runCatching { idFile.readText().trim() }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }
        val id = UUID.randomUUID().toString()
        // Write failures are swallowed and the fresh id is still returned.
        runCatching {
            idFile.parentFile?.mkdirs()
            idFile.writeText(id)
            restrictToOwner(idFile)
        }
        return id
    }

    /**
     * The kind comes from os.name, with "mac" tested before "win"; "Mac OS X" gives "Mac" and
     * "Windows 11" gives "Windows PC".
     */
    private fun deviceLabel(): String {
        val os = System.getProperty("os.name") ?: ""
        val kind = when {
            os.lowercase().contains("mac") -> "Mac"
            os.lowercase().contains("win") -> "Windows PC"
            else -> "Computer"
        }
        // A machine name makes two computers tellable apart in the devices list.
        val name = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
            ?.substringBefore('.')
            ?.takeIf { it.isNotBlank() && it != "localhost" }
        // A host name of "studio.local" gives "Mac (studio)"; a blank name or "localhost" leaves
        // just the kind.
        return if (name != null) "$kind ($name)" else kind
    }

    /**
     * Each request may take 20 seconds, on top of the client's 15-second connect timeout.
     */
    private fun request(path: String): HttpRequest.Builder =
        HttpRequest.newBuilder(URI.create(baseUrl + path))
            .timeout(Duration.ofSeconds(20))
            .header("accept", "application/json")

    /** POST the fields as a flat JSON object of strings. */
    private fun post(
        path: String,
        fields: Map<String, String>,
        bearer: String? = null,
    ): HttpResponse<String> {
        // Keys go in as they are and values are escaped, so mapOf("email" to "a@b") becomes
        // {"email":"a@b"}.
        val json = fields.entries.joinToString(",", "{", "}") { (key, value) ->
            "\"$key\":\"${jsonEscaped(value)}\""
        }
        val builder = request(path)
            .header("content-type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json))
        // The bearer header is added only for calls that need a session.
        bearer?.let { builder.header("authorization", "Bearer $it") }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }

    private fun parseDevices(body: String): List<Device> {
        // The devices list is a flat array of flat objects; scanning objects
        // keeps this file off a JSON dependency.
        return Regex("""\{[^{}]*"id"\s*:\s*"[^"]*"[^{}]*\}""")
            .findAll(body)
            .map {
                val item = it.value
                Device(
                    id = stringField(item, "id").orEmpty(),
                    label = stringField(item, "label"),
                    lastSeenAt = stringField(item, "lastSeenAt").orEmpty(),
                    isCurrent = boolField(item, "isCurrent") ?: false,
                )
            }
            .toList()
    }

    /** A session-authorised call, with one refresh-and-retry on 401. */
    private fun authorized(call: (String) -> Pair<Int, String>): String? {
        // Two passes: a 401 on the first drops the token so the second refreshes it and tries once
        // more.
        for (attempt in 0..1) {
            val token = sessionToken ?: run {
                refresh()
                // null when refresh cannot produce a token, such as when signed out or offline.
                sessionToken ?: return null
            }
            val (status, body) = try {
                call(token)
            } catch (_: Exception) {
                // A thrown call gives null without a retry.
                return null
            }
            if (status == 200) return body
            // Only a 401 earns the retry; any other status gives null at once.
            if (status != 401) return null
            sessionToken = null // refresh once and try again
        }
        return null
    }

    /** Forget this device's session and the stored sign-in. */
    fun signOut() {
        // Only the session file and link state go; the device id, a pending claim and a pending
        // sign-in file stay.
        sessionToken = null
        storeFile.parentFile?.let { AccountLink.reset(it) }
        runCatching { storeFile.delete() }
    }

    /** The current session token, if one is held. */
    fun sessionTokenOrNull(): String? = sessionToken

    /** The current session, establishing one from the stored refresh token if needed. */
    fun sessionTokenForSync(): String? {
        // Without a held token this tries once to refresh; the result can still be null.
        if (sessionToken == null) refresh()
        return sessionToken
    }

    /** Keep a Stripe checkout session to attach once there is an account to attach it to. */
    fun savePendingClaim(sessionId: String, linkCode: String?) {
        // Failures are swallowed; a null link code is stored as "", which attachStripe later drops
        // as blank.
        runCatching {
            claimFile.parentFile?.mkdirs()
            claimFile.writeText(
                "{\"session_id\":\"${jsonEscaped(sessionId)}\",\"link_code\":\"${jsonEscaped(linkCode.orEmpty())}\"}",
            )
            restrictToOwner(claimFile)
        }
    }

    /** Attach a pending claim once signed in, and forget it once answered. */
    fun claimPending(): AttachResult? {
        // No claim file means nothing to attach.
        val text = runCatching { claimFile.takeIf { it.isFile }?.readText() }.getOrNull() ?: return null
        // A claim without a session id can never be attached, so it is deleted.
        val id = stringField(text, "session_id") ?: run {
            runCatching { claimFile.delete() }
            return null
        }
        // Not signed in yet; the claim is kept until a later call.
        readStored() ?: return null // not signed in yet; keep it and wait
        val result = attachStripe(id, stringField(text, "link_code"))
        // Attached or a firm refusal ends the claim; a 401 or TryLater keeps it for another call.
        if (result is AttachResult.Attached ||
            (result is AttachResult.Refused && result.status != 401)
        ) {
            runCatching { claimFile.delete() }
        }
        return result
    }

    /**
     * Lives beside the session file, so signOut does not remove it.
     */
    private val claimFile: File get() = File(storeFile.parentFile, "pending-claim.json")

    /**
     * Ask the server to send the trial-ending notice for this account, with the
     * goal name and amount when given. Does nothing when signed out.
     */
    fun sendTrialEnding(goalName: String?, amount: String?) {
        // signedInEmail reads the session file, so a signed-out install makes no request.
        if (signedInEmail == null) return
        val fields = mutableMapOf<String, String>()
        goalName?.let { fields["goalName"] = it }
        amount?.let { fields["amount"] = it }
        // The answer is ignored; a failure or refusal is silent.
        authorized { token ->
            val response = post("/api/account/trial-ending", fields, token)
            response.statusCode() to response.body()
        }
    }

    /**
     * Delete the account on the server. Signs out locally only once the server
     * has confirmed, and returns whether it did.
     */
    fun deleteAccount(): Boolean {
        // True only when authorized received a 200; a 401 after the one retry, or any other
        // failure, leaves the local sign-in in place.
        val deleted = authorized { token ->
            val response = post("/api/account/delete", emptyMap(), token)
            response.statusCode() to response.body()
        } != null
        if (deleted) signOut()
        return deleted
    }
}
