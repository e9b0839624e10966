package com.telvovia.wire

import java.util.Base64
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/**
 * A crash, bug or feature report as it is posted to the report address: the device, the user's
 * message and contact address, the crash if there is one, and JPEG screenshots.
 */
data class ProblemReport(
    val kind: Kind,
    val device: Device,
    val message: String = "",
    val contactEmail: String = "",
    val crash: Crash? = null,
    val screenshots: List<ByteArray> = emptyList(),
    val locale: String = Locale.getDefault().toLanguageTag(),
    val diagnostics: Diagnostics? = null,
) {
    enum class Kind { CRASH, REPORT, FEATURE }

    /** The machine the report comes from, e.g. os "Linux", osVersion "Linux 6.1". */
    @Serializable
    data class Device(val os: String, val appVersion: String, val osVersion: String, val arch: String)

    /** Details that help tell one install from another when reading a report. */
    @Serializable
    data class Diagnostics(
        val distribution: String,
        val build: String,
        val locale: String,
        val osBuild: String,
        val jvm: String,
        val screen: String?,
        val idleSeconds: Long,
    )

    companion object {
        private val json = Json { explicitNulls = false }

        /**
         * Posts [report] to [url] as JSON, screenshots in Base64. True when the server answered
         * 2xx; false for any other answer or no answer.
         */
        fun send(report: ProblemReport, url: String): Boolean {
            val body = buildJsonObject {
                put("kind", report.kind.name)
                put("device", json.encodeToJsonElement(report.device))
                put("message", report.message)
                put("contactEmail", report.contactEmail)
                report.crash?.let { put("crash", json.encodeToJsonElement(it)) }
                put("screenshots", JsonArray(report.screenshots.map { JsonPrimitive(Base64.getEncoder().encodeToString(it)) }))
                put("locale", report.locale)
                report.diagnostics?.let { put("diagnostics", json.encodeToJsonElement(it)) }
            }
            // Screenshots make the body large, so the answer gets a longer wait than other calls.
            val status = jsonCall(url, "POST", body.toString(), readTimeoutMillis = 30_000)?.first
            return status in 200..299
        }

        /**
         * [width] × [height] shrunk so the long edge is at most [maxEdge], keeping the aspect ratio;
         * an image that already fits keeps its size. E.g. 3200 × 1000 at 1600 gives 1600 × 500.
         */
        fun scaledSize(width: Int, height: Int, maxEdge: Int): Pair<Int, Int> {
            val longEdge = maxOf(width, height)
            if (longEdge <= maxEdge) return width to height
            val scale = maxEdge.toDouble() / longEdge
            // A very thin image still keeps one pixel on its short edge.
            return (width * scale).roundToInt().coerceAtLeast(1) to (height * scale).roundToInt().coerceAtLeast(1)
        }
    }
}
