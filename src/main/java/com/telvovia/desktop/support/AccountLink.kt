/*
 * Reports to the server, once per terms version, that the signed-in user accepted the terms, and
 * records success in a properties file inside the given directory. send starts a daemon thread
 * that builds the JSON body and hands it to run, which posts repeatedly and maps each status
 * through next: finish, give up, refresh the token once, or resend after a delay. Only a
 * successful run calls markLinked, whose stored version isLinked and dueAtLaunch later compare for
 * exact equality; reset deletes the file so the report becomes due again.
 */
package com.telvovia.desktop.support

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Properties
import kotlin.concurrent.thread

object AccountLink {
    /**
     * Property key holding the terms version last reported successfully.
     */
    private const val LINKED_KEY = "accountLinkedVersion"

    /** Waits before each resend after a retryable answer; once used up, the link is given up. */
    val retryDelaysMillis: List<Long> = listOf(60_000L, 600_000L)

    /** Sign-in methods that may be reported along with the acceptance. */
    private val methods = setOf("passkey", "apple", "google", "microsoft", "email")

    enum class Next {
        DONE,
        REFRESH_AND_RESEND,
        DROP,
        RETRY,
    }

    private fun stateFile(directory: File) = File(directory, "account-link.properties")

    /** Maps an HTTP status (null when the request failed) to what to do next. */
    fun next(status: Int?): Next = when (status) {
        200 -> Next.DONE
        401 -> Next.REFRESH_AND_RESEND
        400 -> Next.DROP
        // A null status means post threw, for example on timeout; 429 and every 5xx also retry, so
        // 503 gives RETRY while 404 gives DROP.
        null, 429, in 500..599 -> Next.RETRY
        else -> Next.DROP
    }

    internal fun body(installId: String, termsVersion: String, method: String?): String {
        // Escapes only backslashes and double quotes, backslashes first so the backslashes added
        // before quotes are not doubled again.
        fun q(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        val fields = mutableListOf(
            "event" to "account",
            "install_id" to installId,
            "terms_version" to termsVersion,
        )
        // An unknown or null method is left out, so the assertion only runs on a listed name;
        // body("abc", "v1", "google") gives
        // {"event":"account","install_id":"abc","terms_version":"v1","method":"google"}.
        if (method in methods) fields += "method" to method!!
        return "{" + fields.joinToString(",") { q(it.first) + ":" + q(it.second) } + "}"
    }

    internal fun headers(sessionToken: String): Map<String, String> = mapOf(
        "Content-Type" to "application/json",
        "Authorization" to "Bearer $sessionToken",
    )

    /**
     * A missing or unreadable file leaves the properties empty, so isLinked answers false.
     */
    private fun read(directory: File): Properties = Properties().also { p ->
        runCatching { FileInputStream(stateFile(directory)).use { p.load(it) } }
    }

    internal fun isLinked(directory: File, termsVersion: String = "2026-11-11"): Boolean =
        read(directory).getProperty(LINKED_KEY) == termsVersion

    /**
     * Replaces the file with this single key; a failure to create the directory or write is
     * swallowed, leaving the link due again.
     */
    internal fun markLinked(directory: File, termsVersion: String = "2026-11-11") {
        val p = Properties().also { it.setProperty(LINKED_KEY, termsVersion) }
        runCatching {
            directory.mkdirs()
            FileOutputStream(stateFile(directory)).use { p.store(it, null) }
        }
    }

    fun reset(directory: File) {
        runCatching { stateFile(directory).delete() }
    }

    fun isDevelopmentRun(): Boolean = UsageMessage.isDevelopmentRun()

    /** Posts until done; refreshes the token once on 401 and retries with the configured delays. */
    internal fun run(
        token: String,
        post: (String) -> Int?,
        refreshToken: () -> String?,
        sleep: (Long) -> Unit,
    ): Boolean {
        var current = token
        var refreshed = false
        var retries = 0
        // Leaves only through a return; statuses 500, 500, 500 sleep 60 s and then 600 s and
        // return false after the third post, and 401 twice refreshes once and then returns false.
        while (true) {
            when (next(post(current))) {
                Next.DONE -> return true
                Next.DROP -> return false
                Next.REFRESH_AND_RESEND -> {
                    if (refreshed) return false
                    refreshed = true
                    // A null refresh gives up without posting again.
                    current = refreshToken() ?: return false
                }
                Next.RETRY -> {
                    if (retries >= retryDelaysMillis.size) return false
                    sleep(retryDelaysMillis[retries++])
                }
            }
        }
    }

    internal fun dueAtLaunch(signedIn: Boolean, development: Boolean, directory: File): Boolean =
        signedIn && !development && !isLinked(directory)

    fun send(
        method: String?,
        directory: File,
        token: () -> String?,
        refreshToken: () -> String?,
        development: Boolean = isDevelopmentRun(),
    ) {
        if (development) return
        // Runs off the caller's thread as a daemon, so waits of up to ten minutes do not keep the
        // JVM alive; any exception ends the attempt silently.
        thread(isDaemon = true, name = "account-link") {
            runCatching {
                // Without a token nothing is posted or marked.
                val first = token() ?: return@runCatching
                val json = body(Stats.installIdentifier, "2026-11-11", method)
                val client = HttpClient.newHttpClient()
                // The same client and body serve every attempt; only the token changes after a
                // refresh.
                val linked = run(first, { t -> post(client, t, json) }, refreshToken, { Thread.sleep(it) })
                if (linked) markLinked(directory)
            }
        }
    }

    private fun post(client: HttpClient, token: String, json: String): Int? = try {
        val builder = HttpRequest.newBuilder(URI.create(ServerUrl.base + "/api/terms-acceptance"))
            .timeout(Duration.ofSeconds(15))
            .POST(HttpRequest.BodyPublishers.ofString(json))
        headers(token).forEach { (k, v) -> builder.header(k, v) }
        // The response body is discarded; each request has a 15-second timeout, and any exception
        // becomes null, which next treats as retryable.
        client.send(builder.build(), HttpResponse.BodyHandlers.discarding()).statusCode()
    } catch (error: Exception) {
        null
    }
}
