package com.telvovia.desktop.license

import com.telvovia.desktop.ledgersync.LedgerKeyStore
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
 * Everything the desktop app needs from the account API: email-code and
 * browser sign-in, sign-ins approved from another device, silent session
 * refresh, devices, passkeys, and the stored refresh token.
 *
 * The refresh token is stored in an owner-only file beside the other account
 * files. Network failures return null (or [SignInResult.Offline]), and callers
 * keep running.
 */
class AccountClient(
    private val storeFile: File,
    private val baseUrl: String = ServerUrl.base,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build(),
) {
    /** The signed-in email, if this install has signed in before. */
    val signedInEmail: String? get() = readStored()?.email

    /** The id of a sign-in started here that is still waiting on a device, if any. */
    val pendingSignInId: String?
        get() = runCatching { pendingFile.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() } }.getOrNull()

    /**
     * Kept in the same directory as the credentials file.
     */
    private val pendingFile: File get() = File(storeFile.parentFile, "pending-sign-in")

    /** Null on success (a code is on its way), otherwise a user-facing reason. */
    fun requestCode(email: String): String? = try {
        val response = post("/api/account/code", mapOf("email" to email.trim()))
        when (response.statusCode()) {
            200 -> null
            // The server's own wording is shown when the 429 body carries an error.
            429 -> stringField(response.body(), "error") ?: "That is a lot of requests in a short time. Please try again later."
            else -> "Couldn't send a code just now. Try again in a moment."
        }
    } catch (error: Exception) {
        "Couldn't reach accounts.example. Check your connection and try again."
    }

    sealed interface SignInResult {
        data class SignedIn(val email: String, val hasAccess: Boolean) : SignInResult
        data class Refused(val message: String) : SignInResult
        data object Offline : SignInResult
        /** A device must approve this sign-in. Poll [pendingStep] until done. */
        data class Pending(val id: String, val expiresAtMillis: Long) : SignInResult
    }

    fun signIn(email: String, code: String): SignInResult = tracked("email") {
        signInCall(email, code)
    }

    /** Records every started and every completed sign-in per provider.
     * Only the provider id is sent. */
    private fun tracked(provider: String, call: () -> SignInResult): SignInResult {
        // A started event is recorded for every attempt, including ones that end Pending, Refused
        // or Offline. A completed event is recorded only for SignedIn.
        Stats.record("sign_in_started", mapOf("provider" to provider))
        val result = call()
        if (result is SignInResult.SignedIn) {
            Stats.record("sign_in_completed", mapOf("provider" to provider))
        }
        return result
    }

    /**
     * Non-digits are stripped, so "123 456" is sent as "123456".
     */
    private fun signInCall(email: String, code: String): SignInResult = try {
        val response = post(
            "/api/account/verify",
            mapOf(
                "email" to email.trim(),
                "code" to code.filter(Char::isDigit),
                "deviceFingerprint" to deviceFingerprint(),
                "deviceLabel" to deviceLabel(),
            ),
        )
        adopt(response, email)
    } catch (error: Exception) {
        SignInResult.Offline
    }

    /** Starts a browser (SSO) sign-in. Returns the URL to open in the system
     *  browser, or the user-facing reason it could not start. */
    fun startBrowserSignIn(
        provider: String,
        state: String,
        nonce: String,
        port: Int,
    ): Pair<String?, String?> = try {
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
        // A URL is accepted only with a 200. Any other status shows the body's error text or a
        // generic message.
        val url = if (response.statusCode() == 200) stringField(body, "url") else null
        if (url != null) url to null
        else null to (stringField(body, "error") ?: "That didn't work. Try again in a moment.")
    } catch (error: Exception) {
        null to "Couldn't reach accounts.example. Check your connection and try again."
    }

    /** Exchanges the one-time code the browser handed back. */
    fun finishBrowserSignIn(state: String, code: String): SignInResult = tracked("browser") {
        try {
            adopt(post("/api/account/web/finish", mapOf("state" to state, "code" to code)), "")
        } catch (error: Exception) {
            SignInResult.Offline
        }
    }

    /** Sends [step] for the sign-in pending here, together with this install's
     * pending public key, and adopts the session once another device approves. */
    fun pendingStep(step: String = "poll"): PendingSignIn.Poll {
        // Without a locally recorded pending id, no request is made.
        val id = pendingSignInId ?: return PendingSignIn.Poll.Gone
        val publicKey = Base64.getEncoder().encodeToString(
            ensurePendingPublicKey(LedgerKeyStore.holder),
        )
        val response = try {
            val request = request("/api/account/pending")
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(PendingSignIn.requestBody(id, step, publicKey)))
                .build()
            http.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (error: Exception) {
            // A network failure keeps the pending file so polling can continue later.
            return PendingSignIn.Poll.Unknown
        }
        val poll = PendingSignIn.poll(response.statusCode(), response.body())
        if (poll is PendingSignIn.Poll.SignedIn) {
            // The poll body is adopted like a direct sign-in response. The pending file is deleted
            // whether or not adoption succeeds, so a failed adoption ends this pending sign-in
            // here.
            val adopted = adopt(response.statusCode(), response.body(), "")
            runCatching { pendingFile.delete() }
            // Only a session that was actually adopted counts as signed in.
            if (adopted !is SignInResult.SignedIn) return PendingSignIn.Poll.Unknown
        } else if (poll is PendingSignIn.Poll.Gone || poll is PendingSignIn.Poll.Blocked || step == "cancel") {
            // A sign-in that is gone, blocked or cancelled is dropped locally too.
            clearPending()
        }
        return poll
    }

    /** Drops the pending sign-in file and the pending key request. */
    fun clearPending() {
        runCatching { pendingFile.delete() }
        LedgerKeyStore.clearPendingRequest()
    }

    /** Null when the account could not be reached; empty means none enrolled. */
    fun passkeys(): List<Passkey>? = authorized { token ->
        val response = http.send(
            request("/api/account/passkeys").header("authorization", "Bearer $token").GET().build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        response.statusCode() to response.body()
    }?.let(::parsePasskeys)

    /** Removes a passkey and returns the ones that are left. */
    fun removePasskey(id: String): List<Passkey>? = authorized { token ->
        val response = post("/api/account/passkeys/remove", mapOf("id" to id), token)
        response.statusCode() to response.body()
    }?.let(::parsePasskeys)

    /**
     * Only flat objects with a string "id" are matched, so an entry with any nested object is
     * skipped entirely. Missing fields become "" or null.
     */
    private fun parsePasskeys(body: String): List<Passkey> =
        Regex("""\{[^{}]*"id"\s*:\s*"[^"]*"[^{}]*\}""").findAll(body).map { match ->
            val item = match.value
            Passkey(
                id = stringField(item, "id") ?: "",
                label = stringField(item, "label"),
                createdAt = stringField(item, "createdAt") ?: "",
                lastUsedAt = stringField(item, "lastUsedAt"),
            )
        }.toList()

    private fun adopt(response: HttpResponse<String>, typedEmail: String): SignInResult =
        adopt(response.statusCode(), response.body(), typedEmail)

    private fun adopt(status: Int, body: String, typedEmail: String): SignInResult {
        // A 200 that starts a pending sign-in waits for another device to approve.
        if (status == 200) {
            // Checked before the refresh token, so a 200 that starts a pending sign-in never saves
            // credentials. The id is persisted owner-only so pendingStep can resume it after a
            // restart.
            PendingSignIn.started(body)?.let { started ->
                pendingFile.parentFile?.mkdirs()
                pendingFile.writeText(started.id)
                restrictToOwner(pendingFile)
                return SignInResult.Pending(started.id, started.expiresAtMillis)
            }
        }
        val refreshToken = stringField(body, "refreshToken")
        if (status == 200 && refreshToken != null) {
            // The server's email wins. Browser and device-approved sign-ins pass an empty typed
            // email, so they depend on the server sending one.
            val settledEmail = stringField(body, "email") ?: typedEmail.trim().lowercase()
            save(Stored(settledEmail, refreshToken))
            sessionToken = stringField(body, "sessionToken")
            // A missing hasAccess is treated as no access.
            val hasAccess = boolField(body, "hasAccess") ?: false
            lastHasAccess = hasAccess
            return SignInResult.SignedIn(settledEmail, hasAccess)
        }
        val error = stringField(body, "error") ?: "That didn't work. Try again in a moment."
        return SignInResult.Refused(error)
    }

    /** Whether the server said this install has access at the last sign-in. */
    @Volatile var lastHasAccess: Boolean = false
        private set

    private var sessionToken: String? = null

    /** Silent refresh. False when nothing is stored or the account said no
     *  (401, which signs out here); null when the server could not be reached
     *  or answered otherwise. */
    fun refresh(): Boolean? {
        val stored = readStored() ?: return false
        return try {
            val response = post(
                "/api/session",
                mapOf("refreshToken" to stored.refreshToken, "deviceLabel" to deviceLabel()),
            )
            val body = response.body()
            when (response.statusCode()) {
                200 -> {
                    // The refresh token is rewritten only when the server sends a new one.
                    // Otherwise the stored token stays valid for the next refresh.
                    stringField(body, "refreshToken")?.let { save(stored.copy(refreshToken = it)) }
                    sessionToken = stringField(body, "sessionToken")
                    boolField(body, "hasAccess") ?: false
                }
                // Only a 401 drops the credentials. Other statuses and network errors return null
                // and keep them, so a server outage never signs the user out.
                401 -> {
                    signOut()
                    false
                }
                else -> null
            }
        } catch (error: Exception) {
            null
        }
    }

    data class Device(val id: String, val label: String?, val lastSeenAt: String, val isCurrent: Boolean)

    data class Passkey(val id: String, val label: String?, val createdAt: String, val lastUsedAt: String?)

    /** Null when the account is unreachable; an empty list means zero devices. */
    fun devices(): List<Device>? = authorized { token ->
        val response = http.send(
            request("/api/account/devices").header("authorization", "Bearer $token").GET().build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        response.statusCode() to response.body()
    }?.let(::parseDevices)

    fun removeDevice(id: String): List<Device>? = authorized { token ->
        val response = post("/api/account/devices", mapOf("deviceId" to id), token)
        response.statusCode() to response.body()
    }?.let(::parseDevices)

    /** Tells the server the trial is ending, with the goal and amount when
     * known. No-op without a sign-in. */
    fun sendTrialEnding(goalName: String?, amount: String?) {
        // This checks only for stored credentials. authorized may still refresh and can fail
        // silently, and the result is discarded.
        if (signedInEmail == null) return
        val fields = buildMap {
            if (goalName != null) put("goalName", goalName)
            if (amount != null) put("amount", amount)
        }
        authorized { token ->
            val response = post("/api/account/trial-ending", fields, token)
            response.statusCode() to response.body()
        }
    }

    /** Asks the server to delete the account and signs out here when it
     * accepts. */
    fun deleteAccount(): Boolean {
        // Only a 200 counts as deleted. An unreachable server or a refusal keeps the local
        // sign-in.
        val deleted = authorized { token ->
            val response = post("/api/account/delete", emptyMap(), token)
            response.statusCode() to response.body()
        } != null
        if (deleted) signOut()
        return deleted
    }

    /** A session token for ledger sync, refreshing silently when needed.
     *  Null means there is no usable session (signed out). */
    fun sessionTokenForSync(): String? {
        // Refresh runs only when no token is cached. A cached but expired token is returned as is,
        // and only a 401 inside authorized replaces it.
        if (sessionToken == null) refresh()
        return sessionToken
    }

    fun signOut() {
        sessionToken = null
        // Only the credentials file is removed. The install's device id file stays, so signing in
        // again reports the same device.
        runCatching { storeFile.delete() }
    }

    /** Runs [call] with a fresh session token, refreshing once on 401. */
    private fun authorized(call: (String) -> Pair<Int, String>): String? {
        // Two passes at most. The first uses the cached token, or refreshes if none is cached. A
        // 401 clears the token so the second pass refreshes and retries. A second 401, a failed
        // refresh, a thrown call or any status other than 200 or 401 all give null. Only a 200
        // body is returned.
        repeat(2) {
            val token = sessionToken ?: run {
                refresh()
                sessionToken ?: return null
            }
            val (status, body) = try {
                call(token)
            } catch (error: Exception) {
                return null
            }
            if (status == 200) return body
            if (status != 401) return null
            sessionToken = null // expired; refresh and retry once
        }
        return null
    }

    private data class Stored(val email: String, val refreshToken: String, val deviceId: String? = null)

    private fun readStored(): Stored? {
        // Null when the file is missing, unreadable, or lacks the email or token.
        return try {
            // A corrupt or partial file reads as signed out rather than throwing.
            if (!storeFile.isFile) return null
            val text = storeFile.readText()
            Stored(
                stringField(text, "email") ?: return null,
                stringField(text, "refreshToken") ?: return null,
                deviceId = stringField(text, "deviceId"),
            )
        } catch (_: Throwable) {
            null
        }
    }

    private fun save(stored: Stored) {
        storeFile.parentFile?.mkdirs()
        // Keep the device id already on file, else fall back to this install's id.
        val deviceId = stored.deviceId ?: readStored()?.deviceId ?: deviceFingerprint()
        // Written to a temp file first, then swapped in atomically.
        val tmp = File(storeFile.parentFile, "${storeFile.name}.tmp")
        tmp.writeText(
            """{"email":"${jsonEscaped(stored.email)}","refreshToken":"${jsonEscaped(stored.refreshToken)}","deviceId":"$deviceId"}""",
        )
        restrictToOwner(tmp)
        // Permissions are narrowed on the temp file before the swap, so the credentials never
        // exist under the final name with wider access.
        replaceFileAtomically(tmp, storeFile)
    }

    /** One identifier per install, next to the credentials. */
    private fun deviceFingerprint(): String {
        val file = File(storeFile.parentFile, "account-device-id")
        // A blank or unreadable file counts as missing. If writing the new id fails, the fresh
        // UUID is still returned, but each later call yields a different id.
        runCatching { file.readText().trim() }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        val fresh = UUID.randomUUID().toString()
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(fresh)
            restrictToOwner(file)
        }
        return fresh
    }

    private fun deviceLabel(): String {
        // A missing os.name falls through to "Computer".
        val os = (System.getProperty("os.name") ?: "").lowercase()
        val kind = when {
            os.contains("mac") -> "Mac"
            os.contains("win") -> "Windows PC"
            else -> "Computer"
        }
        val host = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
            ?.substringBefore('.')
            ?.takeIf { it.isNotBlank() && it != "localhost" }
        return if (host != null) "$kind ($host)" else kind
    }

    private fun request(path: String) =
        HttpRequest.newBuilder(URI.create(baseUrl + path))
            .timeout(Duration.ofSeconds(20))
            .header("accept", "application/json")

    /**
     * Every value is sent as a JSON string, which is why port is converted before the call. Values
     * are escaped, but keys are inserted as written.
     */
    private fun post(path: String, fields: Map<String, String>, bearer: String? = null): HttpResponse<String> {
        val body = fields.entries.joinToString(",", prefix = "{", postfix = "}") { (key, value) ->
            "\"$key\":\"${jsonEscaped(value)}\""
        }
        val builder = request(path)
            .header("content-type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
        if (bearer != null) builder.header("authorization", "Bearer $bearer")
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }

    private fun parseDevices(body: String): List<Device> =
        Regex("""\{[^{}]*"id"\s*:\s*"[^"]*"[^{}]*\}""").findAll(body).map { match ->
            val item = match.value
            Device(
                id = stringField(item, "id") ?: "",
                label = stringField(item, "label"),
                lastSeenAt = stringField(item, "lastSeenAt") ?: "",
                isCurrent = boolField(item, "isCurrent") ?: false,
            )
        }.toList()
}
