package com.telvovia.desktop.ledgersync

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.domain.Goal
import com.telvovia.domain.Money
import com.telvovia.wire.KeyWait
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test

/** Turning sync on, pairing and rounds through the coordinator, against the stand-in (stubs/ProductServer.java). */
class LedgerSyncCoordinatorTest {
    @get:Rule val compose = createComposeRule()

    companion object {
        private val records: File = Files.createTempDirectory("sync-records").toFile()
        private lateinit var server: Process

        @BeforeClass @JvmStatic fun start() {
            // Only this test code makes tokens paid: the stand-in reads the list named by -Dstub.syncTokens.
            val paid = File(records, "paid-tokens.txt").apply { writeText("desk home\nlaptop home\n") }
            val port = ServerSocket(0).use { it.localPort }
            val log = File(records, "server.log")
            server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-Dstub.syncTokens=$paid",
                "stubs/ProductServer.java", "$port", records.path).redirectErrorStream(true).redirectOutput(log).start()
            System.setProperty("telvovia.server", "http://127.0.0.1:$port")
            val end = System.currentTimeMillis() + 30_000
            while (!log.readText().contains("listening on")) { check(System.currentTimeMillis() < end); Thread.sleep(50) }
        }

        @AfterClass @JvmStatic fun stop() {
            server.destroy()
            System.clearProperty("telvovia.server")
        }
    }

    /** One computer: its own home and app data directory, with a license device token when given one. */
    private inner class Computer(token: String?) {
        val home: File = Files.createTempDirectory("home").toFile()
        val dir: File = at { AppStorageDirectory.resolve().apply { mkdirs() } }
        init { token?.let { File(dir, "device-token").writeText(it) } }
        val model = AppModel(PersistenceStore(dir))
        val sync = at { LedgerSyncCoordinator(LicenseClient(token = File(dir, "device-token")), AccountClient(File(dir, "account.json")), dir) }

        /**
         * LedgerKeyStore keeps one data directory per process, found by the OS convention. The Mac
         * one has no environment override, so each computer's calls run under it with its own home.
         */
        fun <T> at(block: () -> T): T {
            val os = System.getProperty("os.name")
            System.setProperty("os.name", "Mac OS X")
            System.setProperty("user.home", home.path)
            try { return block() } finally { System.setProperty("os.name", os) }
        }
        fun round() = at { sync.runRound(model) { it() } }
    }

    @Test fun `sync is paid - the free tier opens the paywall and the trial has ended`() {
        val free = Computer(null)
        var paywall = false
        compose.setContent { SyncSettingsSection(free.model, free.sync) { paywall = true } }
        compose.onNodeWithText("Sync across devices").performClick()
        assertTrue(paywall)
        free.model.setEntitlementFromServer(true)
        compose.onNodeWithText("Sync across devices").performClick()
        compose.onNodeWithText("Sync is part of the full TelvoVia experience.").assertExists()
        assertEquals(LedgerSyncCoordinator.State.Off, free.sync.state)
    }

    @Test fun `a second computer joins on approval, then changes on both merge`() {
        val desk = Computer("desk")
        val laptop = Computer("laptop")
        desk.model.logDecision(Money(1200), Money(450), "Lunch", null)
        assertNull(desk.at { desk.sync.enable() })
        desk.round()
        assertNull(laptop.at { laptop.sync.enable() })
        laptop.round()
        assertEquals(LedgerSyncCoordinator.State.NeedsKey(KeyWait.WAITING), laptop.sync.state)

        val request = desk.at { desk.sync.refreshApprovals().single() }
        assertEquals(request, SyncApprovals.current)
        assertTrue(desk.at { desk.sync.allow(request) })
        laptop.round()
        assertEquals(listOf("Lunch"), laptop.model.decisions.map { it.label })
        val key = desk.at { LedgerKeyStore.loadKey()!! }
        assertArrayEquals(key, laptop.at { LedgerKeyStore.loadKey() })
        // The key went over sealed for the laptop: the raw key never reached the server.
        assertFalse(File(records, "requests.jsonl").readText().contains(Base64.getEncoder().encodeToString(key)))

        // Both change between rounds; after a round each, both hold both changes.
        desk.model.logDecision(Money(900), Money(300), "Taxi", null)
        laptop.model.saveGoal(Goal.create("g1", "Bike", Money(90_000)))
        laptop.round()
        desk.round()
        laptop.round()
        for (computer in listOf(desk, laptop)) {
            assertEquals(listOf("Lunch", "Taxi"), computer.model.decisions.mapNotNull { it.label }.sorted())
            assertEquals(listOf("Bike"), computer.model.goals.map { it.name })
        }
    }
}
