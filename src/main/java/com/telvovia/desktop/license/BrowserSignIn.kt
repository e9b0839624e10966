/*
 * Coordinates a loopback redirect sign-in. A local HTTP server on a random port receives the
 * browser's redirect, and a future hands the code from the server thread to the waiting caller.
 * The account client starts and finishes the exchange. The server is started before
 * startBrowserSignIn because its port goes into that request, and it is stopped on every exit
 * path, including refusal and timeout.
 */
package com.telvovia.desktop.license

import com.sun.net.httpserver.HttpServer
import com.telvovia.desktop.checkout.BrowserOpeners
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Runs one interactive, browser-based sign-in: stand up a loopback listener, open the account
 * site in the user's browser, wait for the single redirect back, and exchange the one-time code
 * for a signed-in account.
 */
object BrowserSignIn {

    /** How one attempt ended. */
    sealed interface Outcome {
        /** The redirect arrived and the code was exchanged. */
        data class Finished(val result: AccountClient.SignInResult) : Outcome

        /** The account site refused to begin; [message] is for the screen. */
        data class Refused(val message: String) : Outcome

        /** The user took too long to finish in the browser. */
        data object TimedOut : Outcome
    }

    /** Runs the whole attempt for the chosen provider.
     *  Blocks until the redirect arrives or [timeout] passes, so call it off the UI thread. */
    fun run(
        account: AccountClient,
        provider: String,
        timeout: Duration = Duration.ofMinutes(5),
        openBrowser: (URI) -> Boolean = { BrowserOpeners.forOs().open(it.toString()) },
        signedInPageText: String = "You're signed in. You can close this tab and go back to Keep the Diff.",
        unfinishedPageText: String = "That sign-in didn't finish. Go back to Keep the Diff and try again.",
    ): Outcome {
        // 32 random bytes become 64 hex characters, and the same state value goes to both
        // startBrowserSignIn and finishBrowserSignIn.
        val state = randomHex(32)
        val nonce = randomHex(32)
        // The server's handler thread completes this future and the blocked caller reads it; once
        // it is completed, later completions are ignored, so only the first code counts.
        val receivedCode = CompletableFuture<String?>()

        // Loopback-only, on an ephemeral port; created first so the port can go into the request.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/signed-in") { exchange ->
            val params = (exchange.requestURI.rawQuery ?: "").split("&")
                .map { it.split("=", limit = 2) }
            // Only a parameter named code that has a value counts; a redirect without one still
            // gets a page but leaves the future incomplete, so the wait goes on.
            val code = params.firstOrNull { it.size == 2 && it[0] == "code" }
                ?.let { URLDecoder.decode(it[1], Charsets.UTF_8) }
            val body = page(if (code != null) signedInPageText else unfinishedPageText)
                .toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("content-type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            if (code != null) receivedCode.complete(code)
        }
        server.start()
        try {
            val (signInUrl, refusal) = account.startBrowserSignIn(
                provider, state, nonce, server.address.port,
            )
            // A browser that cannot open the page ends the attempt as a refusal, as a refused start does.
            if (signInUrl == null || !openBrowser(URI.create(signInUrl))) {
                return Outcome.Refused(refusal ?: "That didn't work. Try again in a moment.")
            }
            val code = try {
                receivedCode.get(timeout.toMillis(), TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                return Outcome.TimedOut
            }
            // The non-null assertion holds because the handler only completes the future with a
            // non-null code.
            return Outcome.Finished(account.finishBrowserSignIn(state, code!!))
        } finally {
            // A zero delay closes the listener at once instead of waiting for exchanges still in
            // progress.
            server.stop(0)
        }
    }

    /** Hex string of [bytes] securely random bytes. */
    private fun randomHex(bytes: Int): String {
        val buffer = ByteArray(bytes)
        SecureRandom().nextBytes(buffer)
        // %02x pads each byte to two characters, and a negative byte formats as its unsigned
        // value, so -1 becomes ff.
        return buffer.joinToString("") { "%02x".format(it) }
    }

    /** The page shown in the browser tab once the redirect arrives. */
    private fun page(message: String): String =
        "<!doctype html><html lang=\"en\"><meta charset=\"utf-8\"><title>Keep the Diff</title>" +
            "<body style=\"font-family:system-ui,-apple-system,sans-serif;max-width:32rem;" +
            "margin:15vh auto;padding:0 1.5rem;color:#1D2A24;background:#EFE8DB\">" +
            "<h1 style=\"font-size:1.4rem\">Keep the Diff</h1>" +
            "<p style=\"font-size:1.05rem;line-height:1.5\">$message</p></body></html>"
}
