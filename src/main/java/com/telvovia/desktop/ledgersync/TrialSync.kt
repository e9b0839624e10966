package com.telvovia.desktop.ledgersync

import com.telvovia.desktop.support.Stats
import com.telvovia.desktop.support.restrictToOwner
import com.telvovia.wire.jsonCall
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A trial's sync-only device registration, kept apart from any bought license: `POST
 * /api/sync/trial` `{install_id}` on the product server at [baseUrl] answers `{token}` while the
 * install's trial runs, and 402 once it has ended. The token is kept in
 * `<directory>/trial-sync-token`, owner-only.
 */
class TrialSync(private val directory: File, private val baseUrl: String) {
    /** Why [start] left this computer without a trial token. */
    enum class Failure { Offline, TrialEnded, NotFinished }

    private val tokenFile get() = File(directory, "trial-sync-token")

    /** The stored trial token, or null before a registration succeeded. */
    fun token(): String? = runCatching { tokenFile.readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }

    /** Registers this install for trial sync; null once the token is stored. */
    fun start(): Failure? {
        val (status, body) = jsonCall("$baseUrl/api/sync/trial", "POST", "{\"install_id\":\"${Stats.installIdentifier}\"}")
            ?: return Failure.Offline
        if (status == 402) return Failure.TrialEnded
        // A 2xx without a token is a registration the server has not finished.
        val token = runCatching { Json.parseToJsonElement(body).jsonObject["token"]?.jsonPrimitive?.contentOrNull }
            .getOrNull()?.takeIf { status in 200..299 && it.isNotBlank() } ?: return Failure.NotFinished
        directory.mkdirs()
        tokenFile.writeText(token)
        restrictToOwner(tokenFile)
        return null
    }
}
