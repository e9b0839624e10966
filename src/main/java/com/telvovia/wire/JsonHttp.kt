package com.telvovia.wire

import java.net.HttpURLConnection
import java.net.URI

/**
 * One JSON request over HttpURLConnection, in the style of [HttpLedgerTransport]: the status and
 * body text (the error body for a non-2xx), or null when the server could not be reached.
 * [token] goes out as a Bearer authorization; a null [body] sends none.
 */
internal fun jsonCall(
    url: String,
    method: String,
    body: String?,
    token: String? = null,
    readTimeoutMillis: Int = 20_000,
): Pair<Int, String>? {
    // A malformed address is treated like an unreachable server.
    val connection = runCatching { URI(url).toURL().openConnection() as HttpURLConnection }.getOrNull() ?: return null
    return try {
        connection.requestMethod = method
        connection.connectTimeout = 20_000
        connection.readTimeout = readTimeoutMillis
        connection.setRequestProperty("accept", "application/json")
        if (token != null) connection.setRequestProperty("authorization", "Bearer $token")
        if (body != null) {
            connection.setRequestProperty("content-type", "application/json")
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val status = connection.responseCode
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        status to (stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
    } catch (e: Exception) {
        null
    } finally {
        connection.disconnect()
    }
}
