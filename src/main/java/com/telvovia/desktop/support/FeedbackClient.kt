/*
 * Builds JSON bodies for private feedback and reviews and hands them to a replaceable transport,
 * which by default POSTs them to a server base read from a system property, with a fixed fallback.
 * Both bodies trim and cap their text, leave out a blank email and share the app, platform and
 * version fields added by addCommon. A screenshot is accepted only when its first bytes match a
 * PNG or JPEG signature. It is then passed to ProblemReporting with a byte cap and an edge limit,
 * and the result is Base64-encoded into the feedback body.
 */
package com.telvovia.desktop.support

import com.telvovia.desktop.APP_VERSION
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Sends private feedback and reviews as JSON to the feedback endpoint.
 * The engine ({@link com.telvovia.domain.FeedbackPrompt}) decides whether a
 * prompt is shown at all; {@link #sendFeedback} / {@link #sendReview} only send.
 */
object FeedbackClient {

    private fun base(): String? =
        System.getProperty("telvovia.server")
            ?.takeIf { it.isNotBlank() }
            ?.trimEnd('/')
            ?: "https://feedback.example"

    private const val MAX_EDGE = 1600

    /** Replaceable transport; defaults to an HTTP POST. */
    var transport: (path: String, json: String) -> Boolean = ::post

    private fun post(path: String, json: String): Boolean {
        val base = base() ?: return false
        // Any exception, such as a malformed URL, a timeout or a refused connection, becomes
        // false. So does a status outside 2xx, such as 404.
        return runCatching {
            val connection = URL(base + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                connection.setRequestProperty("content-type", "application/json")
                // The JSON is written as UTF-8 bytes. Closing the stream ends the request body
                // before the status is read.
                connection.outputStream.use { it.write(json.toByteArray()) }
                connection.responseCode in 200..299
            } finally {
                // This runs on both success and failure, so the connection is released even when
                // reading the status throws.
                connection.disconnect()
            }
        }.getOrDefault(false)
    }

    private fun JsonObjectBuilder.addCommon() {
        val device = ProblemReporting.device()
        put("app", "Keep the Diff")
        put("platform", device.os)
        put("appVersion", APP_VERSION.toString())
    }

    /** {@code POST /api/feedback} body. */
    fun feedbackJson(message: String, email: String, screenshot: ByteArray?): String =
        buildJsonObject {
            // The message is trimmed before the 4,000-character cut, so surrounding whitespace
            // does not use up the limit.
            put("message", message.trim().take(4_000))
            val address = email.trim()
            if (address.isNotEmpty()) put("email", address)
            addCommon()
            if (screenshot != null) {
                put(
                    "screenshot",
                    buildJsonObject {
                        put("contentType", "image/jpeg")
                        put(
                            "base64",
                            Base64.getEncoder().encodeToString(screenshot),
                        )
                    },
                )
            }
        }.toString()

    /** {@code POST /api/review} body. */
    fun reviewJson(name: String, rating: Int, review: String, email: String): String =
        buildJsonObject {
            put("name", name.trim().take(80))
            // Out-of-range ratings are clamped rather than rejected: 0 is sent as 1 and 7 as 5.
            put("rating", rating.coerceIn(1, 5))
            put("review", review.trim().take(4_000))
            val address = email.trim()
            if (address.isNotEmpty()) put("email", address)
            addCommon()
        }.toString()

    /** True only once the transport accepted (2xx). */
    fun sendFeedback(message: String, email: String, screenshot: ByteArray?): Boolean =
        transport("/api/feedback", feedbackJson(message, email, screenshot))

    fun sendReview(name: String, rating: Int, review: String, email: String): Boolean =
        transport("/api/review", reviewJson(name, rating, review, email))

    /** PNG and JPEG only. */
    fun looksLikePngOrJpeg(head: ByteArray): Boolean {
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())
        // Each branch checks the length first, so a short head, such as two bytes, returns false
        // instead of indexing past the end. The PNG check needs 8 bytes and the JPEG check needs
        // 3.
        return (head.size >= 8 && png.indices.all { head[it] == png[it] }) ||
            (head.size >= 3 && jpeg.indices.all { head[it] == jpeg[it] })
    }

    const val MAX_SCREENSHOT_BYTES = 2_000_000

    /**
     * Screenshot bytes from a file, or null when it is anything other than a
     * JPEG/PNG under two megabytes after resizing.
     */
    fun prepareScreenshot(file: File): ByteArray? {
        // At most 8 bytes are read. A missing or unreadable file yields null, and a shorter file
        // yields a shorter array that the signature check rejects.
        val head = runCatching { file.inputStream().use { it.readNBytes(8) } }.getOrNull()
            ?: return null
        if (!looksLikePngOrJpeg(head)) return null
        // Resizing and the size limit are handled by ProblemReporting.screenshot, and its result
        // is returned unchanged.
        return ProblemReporting.screenshot(file, MAX_SCREENSHOT_BYTES, MAX_EDGE)
    }

    const val FAILED_TEXT = "Message not sent. Please try again in a minute."
}
