/*
 * Keeps per-install consent state in a properties file and reports acceptance to the server.
 * accept stores the accepted version locally, then send builds the JSON body and POSTs it from a
 * daemon thread. Only a 200 response writes the separate sent marker. sendIfPending compares both
 * stored markers with VERSION, so an acceptance whose POST never succeeded can be sent again.
 * runCatching swallows every file, network and browser error, so no public method reports failure
 * to its caller.
 */
package com.telvovia.desktop.support

import com.telvovia.desktop.APP_VERSION
import java.awt.Desktop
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

/**
 * Tracks consent to the Terms of Service + Privacy Policy, per desktop install: a local flag in
 * `terms-acceptance.properties` plus a POST to `/api/terms-acceptance` once the user accepts.
 * The record only holds install ID, terms version, platform, channel and app version.
 */
object TermsAcceptance {
    /** Version of the ToS/Privacy text the user accepts. */
    const val VERSION = "2026-11-11"

    /** Hosted Terms of Service + Privacy Policy URLs. */
    const val TERMS_URL = "https://product.example/terms"
    const val PRIVACY_URL = "https://product.example/privacy"

    /**
     * Both keys store a version string rather than a flag, so a value recorded for any other
     * version compares unequal to VERSION and counts as not accepted or not sent.
     */
    private const val ACCEPTED_KEY = "termsAcceptedVersion"
    private const val SENT_KEY = "termsSentVersion"

    private fun stateFile(directory: File) = File(directory, "terms-acceptance.properties")

    /**
     * A missing or unreadable file leaves the Properties empty instead of throwing, so on first
     * run both keys read as null.
     */
    private fun read(directory: File): Properties = Properties().also { props ->
        runCatching { FileInputStream(stateFile(directory)).use(props::load) }
    }

    private fun write(directory: File, key: String, value: String) {
        // The existing file is re-read before the key is set, so writing one key keeps the other
        // key's stored value.
        val props = read(directory).apply { setProperty(key, value) }
        runCatching {
            // Creates the storage directory on first write; if that or the write fails, the state
            // is simply not saved.
            directory.mkdirs()
            FileOutputStream(stateFile(directory)).use { props.store(it, null) }
        }
    }

    /**
     * Records acceptance of [VERSION] locally and sends the acceptance record. Best-effort:
     * a failed POST can be retried through [sendIfPending]; never throws.
     */
    fun accept(directory: File = AppStorageDirectory.resolve()) {
        // The local marker is written before the POST starts, so a failed send still leaves the
        // accepted-but-unsent state that sendIfPending looks for.
        write(directory, ACCEPTED_KEY, VERSION)
        send(directory)
    }

    /**
     * Re-sends the acceptance record for [VERSION] if it was accepted locally but never confirmed
     * sent. A no-op if already sent or if nothing is accepted yet.
     */
    fun sendIfPending(directory: File = AppStorageDirectory.resolve()) {
        val props = read(directory)
        // With accepted equal to VERSION and sent missing, the record is sent; with sent already
        // equal to VERSION, or with nothing accepted, nothing happens.
        if (props.getProperty(ACCEPTED_KEY) == VERSION && props.getProperty(SENT_KEY) != VERSION) {
            send(directory)
        }
    }

    /** Plain JSON body ({install_id, terms_version, platform, channel, app_version}), built by hand. */
    internal fun body(): String = listOf(
        "install_id" to Stats.installIdentifier,
        "terms_version" to VERSION,
        "platform" to Stats.platformName,
        "channel" to "direct",
        "app_version" to APP_VERSION.toString(),
    ).joinToString(",", prefix = "{", postfix = "}") { (key, value) -> "${quote(key)}:${quote(value)}" }

    private fun send(directory: File) {
        val json = body() // built on the caller's thread before the background send
        thread(isDaemon = true, name = "terms-acceptance") {
            runCatching {
                val request = HttpRequest.newBuilder(URI.create("${ServerUrl.base}/api/terms-acceptance"))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(15))
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build()
                // The response body is discarded because only the status code decides whether the
                // sent marker is written.
                val response = HttpClient.newHttpClient()
                    .send(request, HttpResponse.BodyHandlers.discarding())
                // Only an HTTP 200 counts as "sent".
                if (response.statusCode() == 200) write(directory, SENT_KEY, VERSION)
            }
            // Best-effort: failures are ignored and left for sendIfPending.
        }
    }

    /** Opens the given URL in the system browser. */
    fun open(url: String) {
        // If the platform has no desktop browse support, the exception is swallowed and nothing
        // opens.
        runCatching { Desktop.getDesktop().browse(URI.create(url)) }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again; for example a"b becomes "a\"b".
     */
    private fun quote(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
