/*
 * Checks CrashReports against a local HTTP server that records every request body and answers with
 * a status the test controls. A crash on a new thread goes to the handler that install() set up,
 * which stores a pending report. sendSilentlyIfAllowed posts that report only after always-send is
 * switched on. The report is cleared only when the server accepts it.
 */
package com.telvovia.wire

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CrashReportsTest {
    private val received = mutableListOf<String>()
    /**
     * The status can be changed so that a test can make the server refuse the report.
     */
    private var status = 200
    /**
     * Port 0 lets the system choose a free port. The handler answers with length -1, which means
     * no response body.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/report") { ex ->
            received += ex.requestBody.readBytes().decodeToString()
            ex.sendResponseHeaders(status, -1)
            ex.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/api/report"
    private val reports = CrashReports(Files.createTempDirectory("reports").toFile())
    private val device = ProblemReport.Device("Linux", "1.2.9", "Linux 6.1", "amd64")

    @After fun stop() = server.stop(0)

    private fun crashOnAThread() {
        // The previous default handler is put back in finally, so the handler set by install()
        // does not carry over into other tests.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        reports.install()
        try {
            // join waits for the thread to end, so the uncaught handler has already run before the
            // checks.
            Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test fun `an uncaught exception becomes a pending report that is sent once always-send is on`() {
        crashOnAThread()
        assertEquals("java.lang.IllegalStateException", reports.pending()!!.type)
        assertEquals("boom", reports.pending()!!.messagePreview)

        reports.sendSilentlyIfAllowed(device, url)
        // Always-send is still off, so nothing is posted.
        assertTrue(received.isEmpty())

        reports.setAlwaysSend(true)
        reports.sendSilentlyIfAllowed(device, url)
        assertTrue(received.single().contains("\"kind\":\"CRASH\""))
        assertTrue(received.single().contains("IllegalStateException"))
        // A send the server accepts clears the pending report.
        assertNull(reports.pending())
    }

    @Test fun `a refused send keeps the report pending`() {
        status = 500
        crashOnAThread()
        reports.setAlwaysSend(true)
        reports.sendSilentlyIfAllowed(device, url)
        // One request did reach the server, but the 500 answer leaves the report pending.
        assertEquals(1, received.size)
        assertEquals("boom", reports.pending()!!.messagePreview)
    }
}
