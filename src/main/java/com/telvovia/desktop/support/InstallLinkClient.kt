/*
 * Asks the server to email an install link. isValidEmail screens the address first. json builds
 * the body from the trimmed email, this machine's platform name, the app name, its version and the
 * source. send posts that body on the IO dispatcher, and every outcome becomes a Boolean with no
 * retry.
 */
package com.telvovia.desktop.support

import com.telvovia.desktop.APP_VERSION
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Asks the server to email the install link for this platform: the user gives an email address,
 * and the request `{ email, platform, app, appVersion, source }` is posted to the install-links API.
 */
object InstallLinkClient {

    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    /** Loose check: one `@`, something on each side of it, a `.` in the part after it. */
    fun isValidEmail(address: String) =
        EMAIL.matches(address.trim())

    /**
     * The when is exhaustive, so a new DesktopOs value will not compile until it is mapped here.
     */
    internal fun platform(os: DesktopOs = DesktopOs.current): String = when (os) {
        DesktopOs.MAC -> "Mac"
        DesktopOs.WINDOWS -> "Windows"
        DesktopOs.LINUX -> "Linux"
    }

    /** Builds the JSON request body. */
    fun json(email: String, source: String): String =
        buildJsonObject {
            put("email", email.trim())
            put("platform", platform())
            put("app", "Keep the Diff")
            put("appVersion", APP_VERSION.toString())
            put("source", source)
        }.toString()

    /**
     * Returns true on a 2xx response, false on any failure — a non-2xx response, a thrown
     * exception, a timeout.
     */
    suspend fun send(email: String, source: String = "first_run"): Boolean {
        // Built before switching threads; the request carries the trimmed email.
        val body = json(email, source)
        return withContext(Dispatchers.IO) {
            runCatching {
                val req = HttpRequest.newBuilder(URI.create("${ServerUrl.base}/api/install-links"))
                    .timeout(Duration.ofSeconds(30))
                    .header("content-type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build()
                // A new client is made on every call and nothing is shared between sends.
                val client = HttpClient.newHttpClient()
                val response = client.send(req, HttpResponse.BodyHandlers.discarding())
                // Redirects count as failure too: only 200 to 299 returns true.
                response.statusCode() in 200..299
            }.getOrDefault(false)
        }
    }
}
