/*
 * Tracks whether this install has used its trial. It keeps one cached answer: refresh fills it
 * from a GET, and markUsed forces it to true before sending a POST. Both network calls run on
 * daemon threads and swallow every exception, so callers never block and a failed call leaves the
 * cache unchanged. used reads through the replaceable server hook, whose default returns the
 * cache, so it counts as not used until an answer arrives, unless local is true.
 */
package com.telvovia.desktop.support

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Whether this install has ever used a diff.
 *
 * [used] combines the local knowledge with the [server] answer, which by default is the
 * last value learned from the server by [refresh] (or set by [markUsed]). The server is
 * asked by Stats.installIdentifier; [markUsed] reports use to it in the background.
 */
object TrialUsedFlag {
    /** Local use wins; otherwise the server answer decides, and no answer counts as not used. */
    fun used(local: Boolean): Boolean = local || server.answer() ?: false

    /**
     * Null means no answer yet; it is written by background threads and read by callers of used,
     * hence the volatile field.
     */
    @Volatile private var cached: Boolean? = null

    /** Asks in the background; a known "used" is never downgraded by a later answer. */
    fun refresh(session: String? = null, call: (String?) -> Boolean? = ::fetch) {
        Thread {
            // A true reply always wins. With cached true and a reply of false, nothing changes.
            // With cached null and a reply of false, the cache becomes false. A null reply or an
            // exception leaves the cache as it was.
            runCatching { call(session) }.getOrNull()?.let { if (it || cached != true) cached = it }
        }.apply { isDaemon = true }.start()
    }

    fun markUsed(session: String? = null, call: (String?) -> Unit = ::post) {
        // Set before the thread starts so that used returns true at once, even if the POST later
        // fails.
        cached = true
        Thread { runCatching { call(session) } }.apply { isDaemon = true }.start()
    }

    fun interface ServerTrialUsed { fun answer(): Boolean? }

    /**
     * The default lambda rereads the cache on every call, so replacing the hook bypasses both
     * refresh and markUsed.
     */
    @Volatile var server: ServerTrialUsed = ServerTrialUsed { cached }

    private val http: HttpClient by lazy {
        // Created on first use and shared by fetch and post.
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER).build()
    }

    private fun request(url: String, session: String?): HttpRequest.Builder =
        HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(8)).apply {
            // A null or blank session sends no authorization header at all.
            if (!session.isNullOrBlank()) header("authorization", "Bearer $session")
        }

    private fun fetch(session: String?): Boolean? {
        val reply = http.send(request("${ServerUrl.base}/api/trial-used?install_id=${Stats.installIdentifier}", session).GET().build(), HttpResponse.BodyHandlers.ofString())
        // Any status other than 200 yields null, which refresh ignores.
        return if (reply.statusCode() == 200) parseUsed(reply.body()) else null
    }

    private fun post(session: String?) {
        http.send(
            request("${ServerUrl.base}/api/trial-used", session)
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("""{"install_id":"${Stats.installIdentifier}"}"""))
                .build(),
            HttpResponse.BodyHandlers.discarding(),
        )
    }

    /** Reads only the "used" field; a body without it is "no answer", not false. */
    internal fun parseUsed(body: String): Boolean? =
        Regex("\"used\"\\s*:\\s*(true|false)").find(body)?.groupValues?.get(1)?.toBooleanStrictOrNull()

    internal fun resetForTest() { cached = null }
}
