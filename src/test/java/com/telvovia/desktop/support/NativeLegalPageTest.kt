/*
 * Runs NativeLegalPage against a local HTTP server that answers 500 until the test flips it up.
 * The test checks that the failure message appears, that Retry fetches again, and that the markup
 * is then drawn as native text. The telvovia.server property points fetches at the local server,
 * and only the /terms path of the page's address has a handler there.
 */
package com.telvovia.desktop.support

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.legal_load_failed
import com.telvovia.desktop.generated.resources.legal_retry
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.junit.Rule
import org.junit.Test

/** The legal page drawn natively from the server's markup. Built once TermsAcceptance is. */
class NativeLegalPageTest {
    @get:Rule val rule = createComposeRule()

    private fun text(res: StringResource) = runBlocking { getString(res) }

    @Test fun `the legal page says when it did not load and draws the document after a retry`() {
        var up = false
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/terms") { ex ->
            val body = ("<h1>Terms of Service</h1><p class=\"section-intro\">Updated today</p><div class=\"legal-content\">" +
                "<h2>Your data</h2><p>Read the <a href=\"/privacy\">privacy policy</a>.</p><li>Kept &amp; yours</li></div>").toByteArray()
            // The same body is sent either way, so only the status decides whether the page loads.
            ex.sendResponseHeaders(if (up) 200 else 500, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("telvovia.server", "http://127.0.0.1:${server.address.port}")
        try {
            rule.setContent { NativeLegalPage("https://product.example/terms") {} }
            // Loading is not finished when setContent returns, so the test waits up to five
            // seconds for the failure text.
            rule.waitUntil(5_000) { rule.onAllNodes(hasText(text(Res.string.legal_load_failed))).fetchSemanticsNodes().isNotEmpty() }
            up = true
            rule.onNodeWithText(text(Res.string.legal_retry)).performClick()
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("Terms of Service")).fetchSemanticsNodes().isNotEmpty() }
            listOf("Updated today", "Your data", "Read the privacy policy.", "Kept & yours").forEach { rule.onNodeWithText(it).assertExists() }
        } finally {
            server.stop(0)
            System.clearProperty("telvovia.server")
        }
    }
}
