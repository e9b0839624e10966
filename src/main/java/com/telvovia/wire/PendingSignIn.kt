package com.telvovia.wire

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * A sign-in that has to be approved on another device before it finishes. The account server
 * answers a sign-in with `{"status":"pending","id","expiresAtMillis"}` instead of a session; the
 * app then polls `POST /api/account/pending` with [requestBody] until [poll] says how it ended.
 * Every poll carries this install's pending public key, so the approving device can hand over the
 * ledger key sealed for it.
 */
object PendingSignIn {
    data class Started(val id: String, val expiresAtMillis: Long)

    /** Where a pending sign-in stands after one poll. */
    sealed interface Poll {
        /** Still waiting for the other device; it can be waited on until [waitEndsAtMillis]. */
        data class Waiting(val waitEndsAtMillis: Long?) : Poll
        data object Expired : Poll
        data object Blocked : Poll
        /** The server no longer knows this sign-in (or none was pending). */
        data object Gone : Poll
        /** Approved: the answer carries the session, adopted like a direct sign-in. */
        data object SignedIn : Poll
        /** No answer, or one this app can't read; the next poll asks again. */
        data object Unknown : Poll
    }

    /** How asking to start a pending sign-in went. */
    sealed interface StartResult {
        data class Awaiting(val waitEndsAtMillis: Long?) : StartResult
        data object Refused : StartResult
        data object Offline : StartResult
        data object AlreadyPending : StartResult
    }

    private val json = Json { ignoreUnknownKeys = true }

    /** The body of one step ("poll", "cancel" or "escalate") for sign-in [id]. */
    fun requestBody(id: String, step: String, publicKey: String): String =
        buildJsonObject {
            put("id", id)
            put("step", step)
            put("publicKey", publicKey)
        }.toString()

    /** The pending sign-in a sign-in answer started, or null when the answer is anything else. */
    fun started(body: String): Started? {
        val answer = parse(body) ?: return null
        if (answer.text("status") != "pending") return null
        val id = answer.text("id") ?: return null
        return Started(id, answer["expiresAtMillis"]?.jsonPrimitive?.longOrNull ?: 0L)
    }

    /**
     * Reads one poll answer. A 200 that carries a refresh token is the finished sign-in; 404 and 410
     * mean the server has forgotten it; otherwise the `status` field says.
     */
    fun poll(status: Int, body: String): Poll {
        if (status == 404 || status == 410) return Poll.Gone
        if (status != 200) return Poll.Unknown
        val answer = parse(body) ?: return Poll.Unknown
        if (answer.text("refreshToken") != null) return Poll.SignedIn
        return when (answer.text("status")) {
            "waiting" -> Poll.Waiting(answer["waitEndsAtMillis"]?.jsonPrimitive?.longOrNull)
            "expired" -> Poll.Expired
            "blocked" -> Poll.Blocked
            "gone" -> Poll.Gone
            else -> Poll.Unknown
        }
    }

    private fun parse(body: String): JsonObject? = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()

    private fun JsonObject.text(key: String): String? = runCatching { get(key)?.jsonPrimitive?.contentOrNull }.getOrNull()
}
