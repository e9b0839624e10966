package com.telvovia.desktop.update

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Checks the appcast feed for a newer build. A newer release without a sha256 is
 * reported as a failure.
 *
 * @param fetch returns the feed bytes for a URL; defaults to an HTTPS GET.
 */
class DistributionUpdateChecker(
    private val currentVersion: Version,
    private val feedUrl: String = DEFAULT_FEED_URL,
    private val fetch: (String) -> ByteArray = ::httpGet,
) : UpdateChecker {

    override suspend fun checkForUpdate(): UpdateCheckResult {
        // Checked before fetching, so the fetch function is never called with a non-https URL.
        if (!feedUrl.startsWith("https://")) return UpdateCheckResult.Failed("update feed must be https")
        return try {
            val entries = Appcast.parse(fetch(feedUrl))
            // Only the single newest release above current is considered, so if it lacks a
            // checksum no older release is offered.
            val newest = Appcast.newestAbove(entries, currentVersion, Appcast.currentPlatform())
            when {
                newest == null -> UpdateCheckResult.UpToDate
                // An update with no publishable checksum is not shippable — refuse rather
                // than offer something we can't securely fetch and execute.
                !newest.sha256.isNullOrBlank() -> UpdateCheckResult.UpdateAvailable(
                    newest.version.toString(),
                    newest.downloadUrl,
                    newest.sha256,
                )
                else -> UpdateCheckResult.Failed("release ${newest.version} has no checksum")
            }
        } catch (e: Exception) {
            // Falls back to the class name, so the failure reason is never empty of text.
            UpdateCheckResult.Failed(e.message ?: e::class.simpleName ?: "check failed")
        }
    }

    companion object {
        const val DEFAULT_FEED_URL = "https://updates.example/appcast.xml"

        private fun httpGet(url: String): ByteArray {
            val client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build()
            val request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", "TelvoVia-Updater")
                .GET()
                .build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofByteArray())
            check(response.statusCode() == 200) { "feed returned ${response.statusCode()}" }
            val body = response.body()
            // The cap applies after the whole body is read and bounds what reaches the XML parser,
            // about 1 MB.
            check(body.size <= 1_000_000) { "feed too large: ${body.size} bytes" }
            return body
        }
    }
}
