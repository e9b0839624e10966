package com.telvovia.wire

import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The server side of the ledger-key exchange, on the product server at [baseUrl]. Every call sends
 * the sync token (a device token or the account session) as a Bearer authorization.
 *
 * - `POST /api/sync/key-requests` `{publicKey, label}`: ask to join the ledger.
 * - `POST /api/sync/key-requests/status` `{publicKey}`: where that request stands; 404 when the
 *   server does not know it.
 * - `GET /api/sync/key-requests`: the join requests waiting for an answer, a JSON array of
 *   [KeyRequest] (`{id, publicKey, label, createdAtMillis}`).
 * - `POST /api/sync/key-requests/allow` `{id, wrappedKey}`, `…/block` `{id}`: answer one.
 * - `GET /api/account/sign-in-requests` (the same array, each with `signInRef` and
 *   `waitEndsAtMillis`), `POST /api/account/sign-in-requests/answer` `{ref, allow, wrappedKey?}`:
 *   sign-ins waiting for this account's approval.
 * - `POST /api/sync/restart/send` `{}` answers `{sentTo}`; `…/confirm` `{code}`; a refusal carries
 *   `{error}`. Restarting drops the server's ledger and its key requests.
 *
 * Wrapped keys and public keys travel in standard Base64.
 */
class LedgerKeyExchangeClient(private val baseUrl: String) {
    /** SENT: the answer reached the server. EXPIRED: the request was already gone (404/410). */
    enum class AllowResult { SENT, EXPIRED, FAILED }

    data class RestartReply(val ok: Boolean, val sentTo: String?, val error: String?)

    /** Where this device's own request stands: status waiting, approved (with [wrappedKey]), denied, expired or unknown. */
    @Serializable
    data class KeyStatus(val status: String = "", val wrappedKey: String? = null)

    private val json = Json { ignoreUnknownKeys = true }

    /** The join requests waiting on this ledger, or null when they couldn't be read. */
    fun pendingKeyRequests(token: String): List<KeyRequest>? = requests("/api/sync/key-requests", token)

    /** The sign-ins waiting for this account's approval, or null when they couldn't be read. */
    fun signInRequests(token: String): List<KeyRequest>? = requests("/api/account/sign-in-requests", token)

    /** Asks the ledger's devices for the key, sealed for [publicKey]. True when the server took it. */
    fun askForKey(token: String, publicKey: String, label: String): Boolean =
        post("/api/sync/key-requests", token) { put("publicKey", publicKey); put("label", label) }?.first in 200..299

    /** Null when the server couldn't be reached or gave an answer other than 2xx or 404. */
    fun keyStatus(token: String, publicKey: String): KeyStatus? {
        val (status, body) = post("/api/sync/key-requests/status", token) { put("publicKey", publicKey) } ?: return null
        if (status == 404) return KeyStatus("unknown")
        if (status !in 200..299) return null
        return runCatching { json.decodeFromString(KeyStatus.serializer(), body) }.getOrNull()
    }

    /** Hands request [id] the ledger key, already wrapped for its public key. */
    fun allow(token: String, id: String, wrappedKey: ByteArray): AllowResult =
        allowResult(post("/api/sync/key-requests/allow", token) { put("id", id); put("wrappedKey", base64(wrappedKey)) }?.first)

    /** True once the server took the block. */
    fun block(token: String, id: String): Boolean =
        post("/api/sync/key-requests/block", token) { put("id", id) }?.first in 200..299

    /** Answers sign-in [ref]; an allowed sign-in may carry the ledger key sealed for its public key. */
    fun answerSignIn(token: String, ref: String, allow: Boolean, sealedKey: ByteArray?): AllowResult =
        allowResult(
            post("/api/account/sign-in-requests/answer", token) {
                put("ref", ref)
                put("allow", allow)
                if (sealedKey != null) put("wrappedKey", base64(sealedKey))
            }?.first,
        )

    /** Asks for a restart code mailed to the account; null when the server couldn't be reached. */
    fun restartSyncSend(token: String): RestartReply? = restart("/api/sync/restart/send", token) {}

    /** Confirms the mailed code. */
    fun restartSyncConfirm(token: String, code: String): RestartReply? =
        restart("/api/sync/restart/confirm", token) { put("code", code) }

    private fun requests(path: String, token: String): List<KeyRequest>? {
        val (status, body) = jsonCall(baseUrl + path, "GET", null, token) ?: return null
        if (status !in 200..299) return null
        return runCatching { json.decodeFromString(ListSerializer(KeyRequest.serializer()), body) }.getOrNull()
    }

    private fun restart(path: String, token: String, fields: JsonObjectBuilder.() -> Unit): RestartReply? {
        val (status, body) = post(path, token, fields) ?: return null
        // A body that isn't a JSON object still gives a reply; ok follows the status alone.
        val answer = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
        fun text(key: String) = runCatching { answer[key]?.jsonPrimitive?.contentOrNull }.getOrNull()
        return RestartReply(ok = status in 200..299, sentTo = text("sentTo"), error = text("error"))
    }

    private fun post(path: String, token: String, fields: JsonObjectBuilder.() -> Unit) =
        jsonCall(baseUrl + path, "POST", buildJsonObject(fields).toString(), token)

    private fun allowResult(status: Int?): AllowResult = when (status) {
        in 200..299 -> AllowResult.SENT
        404, 410 -> AllowResult.EXPIRED
        else -> AllowResult.FAILED
    }

    private fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}
