/*
 * Builds small JSON bodies and posts them to the server's journey endpoint on background threads.
 * `report` checks `enabled` and builds a body from Stats identity fields, then passes it to
 * `send`. `send` and `enabled` are replaceable function fields. `activationIfFirst` adds a
 * once-per-install guard backed by a marker file.
 */
package com.telvovia.desktop.support

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Reports journey events to the server's `/api/journey` endpoint.
 */
object JourneyReporter {
    /**
     * Created on the first send and then reused. Connecting is limited to five seconds.
     */
    private val http: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(5))
            // Redirects are not followed.
            .followRedirects(HttpClient.Redirect.NEVER)
            .build()
    }

    /** Sends a built body; replaceable. */
    internal var send: (String) -> Unit = { body ->
        Thread {
            // Each call runs on its own daemon thread, so a slow request neither blocks the caller
            // nor keeps the process alive. The response is discarded and any error dropped.
            try {
                http.send(
                    HttpRequest.newBuilder(URI.create("${ServerUrl.base}/api/journey"))
                        .timeout(java.time.Duration.ofSeconds(8))
                        .header("content-type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body))
                        .build(),
                    HttpResponse.BodyHandlers.discarding(),
                )
            } catch (ignored: Throwable) {
                // Best effort.
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Whether a report actually happens. Defaults to Stats' journey setting.
     */
    internal var enabled: () -> Boolean = { Stats.isEnabledForJourney() }

    /** Build the journey body. Only checked names and short ids pass through. */
    internal fun body(
        event: String,
        installId: String,
        platform: String,
        method: String? = null,
        plan: String? = null,
    ): String {
        // Each new field starts with `","key":"`, which closes the previous value's quote. For
        // example, body("install", "a-1", "mac") gives
        // {"event":"install","install_id":"a-1","platform":"mac"}.
        val b = StringBuilder()
        b.append("{\"event\":\"").append(event)
        b.append("\",\"install_id\":\"")
        // Characters outside the allowed set are dropped rather than escaped, so "ab_c-1!" becomes
        // "abc-1".
        b.append(installId.filter { it.isLetterOrDigit() || it == '-' })
        b.append("\",\"platform\":\"")
        b.append(platform.filter { it.isLetterOrDigit() || it == '_' || it == '-' })
        if (method != null) {
            b.append("\",\"method\":\"")
            // Letters only, so a method such as "e-mail" is sent as "email".
            b.append(method.filter { it.isLetter() })
        }
        if (plan != null) {
            b.append("\",\"plan\":\"")
            // Dots are allowed here too, so a plan such as "pro-1.5" passes unchanged.
            b.append(plan.filter { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' })
        }
        b.append("\"}")
        return b.toString()
    }

    /** Fire-and-forget report, skipped when [enabled] is false. */
    fun report(event: String, method: String? = null, plan: String? = null) {
        // Checked before the body is built, so a disabled report does no work at all.
        if (!enabled()) return
        send(body(event, Stats.installIdentifier, Stats.platformName, method, plan))
    }

    /**
     * Reports "activation" once per install, tracked by a marker file that is
     * never cleared.
     */
    fun activationIfFirst(marker: File = File(AppStorageDirectory.resolve(), "stats/activation-reported")) {
        // The marker alone decides, so deleting the file lets activation be reported again.
        if (marker.exists()) return
        try {
            // The marker is written before `report` runs, so it is set even when reporting is
            // disabled.
            marker.parentFile.mkdirs()
            marker.writeText("1")
        } catch (ignored: Throwable) {
            // No disk: still report once this session rather than never.
        }
        // If writing the marker failed, the file is still absent and a later call reports again.
        report("activation")
    }
}
