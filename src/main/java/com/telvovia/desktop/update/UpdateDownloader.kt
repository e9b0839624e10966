/*
 * Fetches an update file over HTTPS from one fixed host and keeps it only if its SHA-256 matches
 * the caller's checksum. download rejects a bad URL, scheme, host or checksum format first, then
 * streams the response into a file under the temp directory while feeding the same bytes to the
 * digest. Non-200, oversized, mismatching or throwing downloads end as Failed with a reason.
 * constantTimeEquals makes the final digest comparison.
 */
package com.telvovia.desktop.update

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration

/**
 * Downloads an update installer and verifies it before anything acts on it:
 * the bytes are hashed as they arrive and the digest is compared against the
 * expected SHA-256 checksum the caller passes in.
 */
object UpdateDownloader {
    /** Largest download we'll write to disk before giving up (400 MB). */
    const val MAX_BYTES: Long = 400L * 1024L * 1024L
    const val EXPECTED_HOST: String = "dl.vendor.example"

    sealed interface Result {
        data class Downloaded(val file: File) : Result
        data class Failed(val reason: String) : Result
    }

    fun download(
        url: String,
        expectedSha256: String,
        fileName: String = "TelvoVia-update.bin",
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ): Result {
        val uri = runCatching { URI.create(url) }
            .getOrElse { return Result.Failed("unreadable download URL") }
        if (!uri.scheme.equals("https", ignoreCase = true)) {
            return Result.Failed("refusing a non-https download")
        }
        if (!uri.host.equals(EXPECTED_HOST, ignoreCase = true)) {
            return Result.Failed("refusing a download from ${uri.host}")
        }
        // A hex SHA-256 digest is 64 characters; either case passes here because it is lowercased
        // before being compared with the lowercase digest built below.
        if (expectedSha256.length != 64 || expectedSha256.any { !it.isDigit() && it !in 'a'..'f' && it !in 'A'..'F' }) {
            return Result.Failed("malformed checksum")
        }

        val stagingDir = File(System.getProperty("java.io.tmpdir"), "TelvoViaUpdate")
        stagingDir.mkdirs()
        require(fileName.all { it.isLetterOrDigit() || it in "-._" }) { "unsafe update file name" }
        val target = File(stagingDir, fileName)
        // Removes a copy left by an earlier run before writing starts.
        target.delete()

        return try {
            // Redirects are not followed, so a 3xx reply falls into the non-200 branch and only
            // the checked host is contacted.
            val client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build()
            val request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMinutes(10))
                .header("User-Agent", "TelvoVia-Updater")
                .GET()
                .build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
            if (response.statusCode() != 200) {
                response.body().close()
                return Result.Failed("download returned ${response.statusCode()}")
            }
            val contentLength = response.headers().firstValue("content-length").orElse("").toLongOrNull() ?: -1L

            val digest = MessageDigest.getInstance("SHA-256")
            var written = 0L
            response.body().use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        written += read
                        // The limit is tested before the chunk is written, so at most MAX_BYTES
                        // bytes reach the file before returning Failed.
                        if (written > MAX_BYTES) {
                            target.delete()
                            return Result.Failed("download exceeded 400MB")
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Each byte becomes two lowercase hex digits, e.g. 0x0a gives "0a", so the 32-byte
            // digest yields 64 characters.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!constantTimeEquals(actual, expectedSha256.lowercase())) {
                target.delete()
                return Result.Failed("checksum mismatch")
            }
            // Without a usable content-length header, the total reported is the byte count
            // actually written.
            onProgress(written, if (contentLength > 0) contentLength else written)
            Result.Downloaded(target)
        } catch (e: Exception) {
            target.delete()
            Result.Failed(e.message ?: e::class.simpleName ?: "download failed")
        }
    }

    internal fun constantTimeEquals(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var diff = 0
        // ORs the XOR of every character pair, so the loop runs the full length wherever a
        // mismatch sits; diff stays 0 only when all pairs are equal.
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }
}
