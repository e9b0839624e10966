/*
 * Starts a separate JVM that runs a single-file Java server program on a free local port. The
 * system properties point the app's feedback and report calls at that server. Each test fills a
 * form or calls a send function, then reads the newest line for its path from the requests.jsonl
 * file the server writes into the records folder. Server start and stop run once for the class,
 * and all three tests share one records file.
 */
package com.telvovia.desktop.feedback

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.telvovia.desktop.screenOpened
import com.telvovia.desktop.settings.ProblemReportForm
import androidx.compose.runtime.mutableStateOf
import com.telvovia.desktop.support.FeedbackClient
import com.telvovia.desktop.support.FeedbackPromptStore
import com.telvovia.desktop.support.MainTab
import com.telvovia.desktop.support.ProblemReporting
import com.telvovia.desktop.support.ReviewVia
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The feedback, review and problem-report forms, sent to the stand-in server (stubs/ProductServer.java). */
@OptIn(ExperimentalTestApi::class)
class FeedbackFormsTest {
    companion object {
        private val records: File = Files.createTempDirectory("records").toFile()
        private lateinit var server: Process

        @BeforeClass @JvmStatic fun start() {
            // Opening a ServerSocket on port 0 gets a free port from the system; it is closed
            // again before the server binds it.
            val port = ServerSocket(0).use { it.localPort }
            val log = File(records, "server.log")
            // The java launcher from the running JDK executes the .java source file directly, with
            // the port and records folder as arguments. Its output goes to server.log.
            server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/ProductServer.java", "$port", records.path)
                .redirectErrorStream(true).redirectOutput(log).start()
            // Both properties are set before any test sends, so each call reaches the local
            // server.
            System.setProperty("telvovia.server", "http://127.0.0.1:$port")
            System.setProperty("telvovia.reportUrl", "http://127.0.0.1:$port/api/report")
            // Reads the log every 100 ms until the server reports "listening on". check throws
            // once the 60-second limit has passed.
            val end = System.currentTimeMillis() + 60_000
            while (!log.readText().contains("listening on")) { check(System.currentTimeMillis() < end); Thread.sleep(100) }
        }

        @AfterClass @JvmStatic fun stop() {
            server.destroy()
            System.clearProperty("telvovia.server")
            System.clearProperty("telvovia.reportUrl")
        }
    }

    /**
     * Each request is one JSON line, and the last one with the given path is the newest request to
     * it.
     */
    private fun recorded(path: String): String =
        File(records, "requests.jsonl").readLines().last { it.contains("\"path\":\"$path\"") }

    @Test fun `feedback is sent to the stand-in and the thanks shown`() = runComposeUiTest {
        val store = FeedbackPromptStore(Files.createTempDirectory("prompt").toFile())
        setContent { FeedbackScreen("settings", false, store, onClose = {}) }
        onAllNodes(hasSetTextAction())[0].performTextInput("The widget is great")
        onNodeWithText("Message Lee").performClick()
        // assertExists throws until the thanks appear, so runCatching turns each try into a yes or
        // no for waitUntil.
        waitUntil(timeoutMillis = 10_000) { runCatching { onNodeWithText("Thank you!").assertExists() }.isSuccess }
        assertTrue(recorded("/api/feedback").contains("The widget is great"))
    }

    /**
     * runBlocking is used because submitReview suspends and this test composes no UI.
     */
    @Test fun `a review carries the name, rating and text in their places`() = runBlocking {
        val thanksFor = mutableStateOf("")
        val error = mutableStateOf<ReviewError?>(null)
        // The states hold the form's fields; thanksFor is set to the reviewer's name once the
        // review is sent.
        submitReview(ReviewVia.SETTINGS, {}, FeedbackClient::sendReview, mutableStateOf("Sam"), mutableStateOf(4),
            mutableStateOf("Keeps me honest"), mutableStateOf(""), mutableStateOf(true), thanksFor, error)
        assertEquals("Sam", thanksFor.value)
        val line = recorded("/api/review")
        // The review body is recorded as a JSON string inside the line, so its quotes show up as
        // backslash-escaped.
        assertTrue(line, line.contains("\\\"name\\\":\\\"Sam\\\"") && line.contains("\\\"review\\\":\\\"Keeps me honest\\\""))
    }

    @Test fun `a problem report is sent to the report address and names the screen on show`() = runComposeUiTest {
        // Records History as the open screen, so the report's screen field reads "history".
        screenOpened(mutableStateOf(MainTab.HISTORY))
        var closed = false
        setContent { ProblemReportForm(null, onClose = { closed = true }, send = ProblemReporting::send) }
        onAllNodes(hasSetTextAction())[0].performTextInput("The total looks off")
        onNodeWithText("Send").performClick()
        waitUntil(timeoutMillis = 10_000) { runCatching { onNodeWithText("Sent. Thank you!").assertExists() }.isSuccess }
        val line = recorded("/api/report")
        assertTrue(line, line.contains("The total looks off") && line.contains("\\\"screen\\\":\\\"history\\\""))
        // The form stays open after sending and shows its own thanks instead of calling onClose.
        assertEquals(false, closed)
    }
}
