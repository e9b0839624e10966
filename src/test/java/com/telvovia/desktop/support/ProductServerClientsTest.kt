/*
 * Checks the app's background clients against a separate stub server process, started once for the
 * class, which records each request it receives as one JSON line. The clients send without
 * waiting, so each test polls the record file for the expected request and then polls for any
 * local effect. user.home points at a temporary folder so install ids and flags stay out of the
 * real home. telvovia.server aims every client at the stub.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.UsageStats
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The fire-and-forget clients against the stand-in server (stubs/ProductServer.java). */
class ProductServerClientsTest {
    companion object {
        private val records: File = Files.createTempDirectory("records").toFile()
        private lateinit var server: Process

        @BeforeClass @JvmStatic fun start() {
            System.setProperty("user.home", Files.createTempDirectory("home").toString())
            // Opens and closes a socket on port 0 to learn a free port for the stub.
            val port = ServerSocket(0).use { it.localPort }
            val log = File(records, "server.log")
            // The JVM's java launcher runs the single source file directly, with the port and the
            // record folder as arguments. Its combined output goes to server.log.
            server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/ProductServer.java", "$port", records.path)
                .redirectErrorStream(true).redirectOutput(log).start()
            System.setProperty("telvovia.server", "http://127.0.0.1:$port")
            // Startup is done once the stub logs that it is listening.
            waitFor { log.readText().contains("listening on") }
        }

        @AfterClass @JvmStatic fun stop() {
            server.destroy()
            System.clearProperty("telvovia.server")
        }

        private fun waitFor(check: () -> Boolean) {
            val end = System.currentTimeMillis() + 30_000
            // An exception counts as not ready yet, for example when the log or record file does
            // not exist yet. Polling runs every 50 ms and gives up with an IllegalStateException
            // after 30 seconds.
            while (!runCatching(check).getOrDefault(false)) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(50)
            }
        }
    }

    private val dir: File = Files.createTempDirectory("data").toFile()

    /** Waits for the stand-in to record a request to [path] whose line contains [text]. */
    private fun recorded(path: String, text: String): String {
        var line: String? = null
        waitFor {
            // The file is re-read on every poll because the stub appends lines as requests arrive.
            line = File(records, "requests.jsonl").readLines()
                .firstOrNull { it.contains("\"path\":\"$path\"") && it.contains(text) }
            line != null
        }
        return line!!
    }

    @Test fun `stats send valid events with the install id and drop unknown ones`() {
        // Unknown event names are dropped before sending, so only goal_created may reach the stub.
        Stats.record("made_up_event")
        Stats.record("goal_created")
        val line = recorded("/api/stats", "goal_created")
        assertTrue(line.contains(Stats.installIdentifier))
        assertFalse(line.contains("made_up_event"))
        assertTrue(UsageStats.isValid("goal_created", emptyMap()))
    }

    @Test fun `journey reports carry the install id and platform`() {
        JourneyReporter.report("signin", method = "email")
        val line = recorded("/api/journey", "signin")
        assertTrue(line.contains(Stats.installIdentifier))
        assertTrue(line.contains(Stats.platformName))
    }

    @Test fun `trial used is learned back from the server`() {
        TrialUsedFlag.markUsed()
        recorded("/api/trial-used", Stats.installIdentifier)
        // Clears the local flag, so a true value can only come back from the server.
        TrialUsedFlag.resetForTest()
        assertFalse(TrialUsedFlag.used(false))
        TrialUsedFlag.refresh()
        waitFor { TrialUsedFlag.used(false) }
    }

    @Test fun `the daily usage message is sent once a day`() {
        UsageMessage.syncIfNeeded(paid = true, decisions = emptyList(), directory = dir, development = false)
        // The event sits inside an escaped JSON string in the record line, which is why the quotes
        // are escaped.
        recorded("/api/terms-acceptance", "\\\"event\\\":\\\"usage\\\"")
        waitFor { File(dir, "usage-message.properties").isFile }
        // Once the record file exists, the message is not due again on the same day.
        assertFalse(UsageMessage.due(true, false, dir, java.time.LocalDate.now()))
    }

    @Test fun `the account link is posted with the session and remembered`() {
        AccountLink.send("google", dir, token = { "session-1" }, refreshToken = { null }, development = false)
        val line = recorded("/api/terms-acceptance", "Bearer session-1")
        // The method is matched in the same escaped form.
        assertTrue(line.contains("\\\"method\\\":\\\"google\\\""))
        waitFor { AccountLink.isLinked(dir) }
    }

    @Test fun `legal pages load from the server, a missing one gives null`() {
        val terms = LegalDocuments.load("https://product.example/terms")!!
        assertEquals("terms", terms.title)
        assertEquals(LegalBlock.Heading("Stand-in"), terms.blocks.first())
        // An unknown page gives null rather than throwing.
        assertNull(LegalDocuments.load("https://product.example/no-such-page"))
    }
}
