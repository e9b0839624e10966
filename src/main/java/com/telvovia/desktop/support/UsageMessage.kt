/*
 * Sends the daily usage event at most once per calendar day. syncIfNeeded first asks due, which
 * compares today with the day stamped in a properties file. It then builds the JSON from the
 * install id and the purchase usage counts and hands it to send, with markSent as the success
 * callback. The default send posts on a daemon thread and calls back only on status 200. A failed
 * or refused send therefore leaves the day unstamped, so a later call on the same day sends again.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.Decision
import com.telvovia.domain.PurchaseUsage
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.LocalDate
import java.util.Properties
import kotlin.concurrent.thread

/**
 * The daily usage message. At most once a day, a paying install that is not a
 * development run sends the server its install id and its current purchase usage
 * counts. The day is stamped as sent only after the server answers 200.
 *
 * The per-day stamp is a small properties file in the given app-data directory.
 */
object UsageMessage {
    private const val DAY_KEY = "usageDay"

    /**
     * Each directory holds one such file, and it contains only the day key.
     */
    private fun stateFile(directory: File) = File(directory, "usage-message.properties")

    /** A server override or the premium test override means this is not a released copy. */
    fun isDevelopmentRun(): Boolean =
        !System.getProperty("telvovia.server").isNullOrBlank() || PremiumTestOverride.isOn()

    internal fun body(installId: String, usage: PurchaseUsage): String {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled; a"b becomes "a\"b".
        fun quote(v: String) = '"' + v.replace("\\", "\\\\").replace("\"", "\\\"") + '"'
        // The two counts go in as bare JSON numbers, without quotes.
        return """{"event":"usage","install_id":${quote(installId)},"days_active":${usage.daysActive},"diffs_logged":${usage.diffsLogged}}"""
    }

    /** True once today has not been sent yet for this install, release build and paying. */
    internal fun due(paid: Boolean, development: Boolean, directory: File, today: LocalDate): Boolean {
        if (!paid || development) return false
        val p = Properties()
        // A missing or unreadable file leaves p empty, so the stored day is null and the message
        // counts as due.
        runCatching { FileInputStream(stateFile(directory)).use { p.load(it) } }
        // Compares the ISO text of the date, so any other stored value, including one from an
        // earlier day, counts as due.
        return p.getProperty(DAY_KEY) != today.toString()
    }

    /** Records today as sent; failures are ignored. */
    internal fun markSent(directory: File, today: LocalDate) {
        val p = Properties().apply { setProperty(DAY_KEY, today.toString()) }
        // Creates the directory if it is absent; if the write fails, the next call on the same day
        // sends again.
        runCatching { directory.mkdirs(); FileOutputStream(stateFile(directory)).use { p.store(it, null) } }
    }

    fun syncIfNeeded(
        paid: Boolean,
        decisions: List<Decision>,
        directory: File = AppStorageDirectory.resolve(),
        today: LocalDate = LocalDate.now(),
        development: Boolean = isDevelopmentRun(),
        send: (json: String, onSuccess: () -> Unit) -> Unit = { json, ok -> post(json, ok) },
    ) {
        if (!due(paid, development, directory, today)) return
        send(body(Stats.installIdentifier, PurchaseUsage.from(decisions))) { markSent(directory, today) }
    }

    private fun post(json: String, onSuccess: () -> Unit) {
        thread(isDaemon = true, name = "usage-message") {
            runCatching {
                val request = HttpRequest.newBuilder(URI.create("${ServerUrl.base}/api/terms-acceptance"))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(15))
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build()
                val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding())
                // Only status 200 stamps the day; any other status or any exception leaves it
                // unstamped.
                if (response.statusCode() == 200) onSuccess()
            }
        }
    }
}
