/*
 * Sends ledger sync requests to one endpoint, one blocking HTTP exchange per call. Both get and
 * put go through call, which builds the connection, writes any body, and reads the status, payload
 * and etag into a Response before disconnecting.
 */
package com.telvovia.wire

import com.telvovia.domain.LedgerSyncClient
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** A sync Transport backed by HttpURLConnection. It is synchronous. An I/O
 *  failure during the exchange is reported as status 0. */
class HttpLedgerTransport(
    private val baseUrl: String = "https://sync-service.example"
) : LedgerSyncClient.Transport {

    override fun get(deviceToken: String): LedgerSyncClient.Response = call("GET", deviceToken, null, null)

    /**
     * A null ifMatch becomes "*", so a put with no known etag is sent with if-none-match: *
     * instead of if-match.
     */
    override fun put(deviceToken: String, body: ByteArray, ifMatch: String?): LedgerSyncClient.Response =
        call("PUT", deviceToken, body, ifMatch ?: "*")

    private fun call(method: String, deviceToken: String, body: ByteArray?, precondition: String?): LedgerSyncClient.Response {
        val connection = (URL("$baseUrl/api/sync").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20_000
            readTimeout = 20_000
            setRequestProperty("authorization", "Bearer $deviceToken")
            // Content type, precondition header and doOutput are set only when there is a body, so
            // a GET carries none of them.
            if (body != null) {
                setRequestProperty("content-type", "application/octet-stream")
                // A literal "*" is sent as an existence-only check (if-none-match);
                // any other value is sent as if-match.
                if (precondition == "*") setRequestProperty("if-none-match", "*")
                else setRequestProperty("if-match", precondition!!)
                doOutput = true
            }
        }
        return try {
            if (body != null) connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            // A 204 has no body, so nothing is read; for non-2xx statuses errorStream may be null,
            // which gives an empty payload.
            val payload = when (status) {
                204 -> ByteArray(0)
                in 200..299 -> connection.inputStream.use { it.readBytes() }
                else -> connection.errorStream?.use { it.readBytes() } ?: ByteArray(0)
            }
            LedgerSyncClient.Response(status, payload, connection.getHeaderField("etag"))
        } catch (e: IOException) {
            // Status 0 lets callers tell an I/O failure apart from any real HTTP status.
            LedgerSyncClient.Response(status = 0, body = ByteArray(0), etag = null)
        } finally {
            // Runs after both success and failure, so the connection is always released.
            connection.disconnect()
        }
    }
}
