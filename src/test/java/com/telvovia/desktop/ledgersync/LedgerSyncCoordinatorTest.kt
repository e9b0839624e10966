package com.telvovia.desktop.ledgersync

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.domain.Goal
import com.telvovia.domain.LedgerSyncClient
import com.telvovia.domain.Money
import com.telvovia.domain.PlanKind
import com.telvovia.domain.SyncedLedger
import com.telvovia.wire.HttpLedgerTransport
import com.telvovia.wire.KeyWait
import com.telvovia.wire.LedgerFileStore
import com.telvovia.wire.LedgerWireJson
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64
import androidx.compose.ui.window.TrayState
import com.telvovia.desktop.checkApprovals
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
        private val paid = File(records, "paid-tokens.txt")
        private val log = File(records, "server.log")
        private lateinit var server: Process

        @BeforeClass @JvmStatic fun start() {
            // Only this test code makes tokens paid: the stand-in reads the list named by -Dstub.syncTokens.
            paid.writeText("desk home\nlaptop home\nstudy den\ncellar\n")
            val port = ServerSocket(0).use { it.localPort }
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
        val account = AccountClient(File(dir, "account.json"))
        val sync = at { LedgerSyncCoordinator(LicenseClient(token = File(dir, "device-token")), account, dir) }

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

    @Test fun `sync turned off on a computer with a device token stays off, also after a restart`() {
        val garage = Computer("garage")
        assertNull(garage.at { garage.sync.enable() })
        assertTrue(garage.sync.isPaired)
        garage.at { garage.sync.disable() }
        val restarted = garage.at { LedgerSyncCoordinator(LicenseClient(token = File(garage.dir, "device-token")), garage.account, garage.dir) }
        assertFalse(restarted.isPaired)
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

        // The approval check tells of the new request through the tray and puts it in the dialog.
        val tray = TrayState()
        val told = runBlocking {
            val note = async(start = CoroutineStart.UNDISPATCHED) { tray.notificationFlow.first() }
            desk.at { runBlocking { checkApprovals(desk.sync, "new sign-in", "new device", tray, "Is this you?", "%1\$s signs in", "%1\$s asks") } }
            withTimeout(20_000) { note.await() }
        }
        assertEquals("Is this you?", told.title)
        assertTrue(told.message, told.message == "new device" || told.message.endsWith(" asks"))
        val request = SyncApprovals.current!!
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

        // A "still thinking" plan keeps its kind on the laptop, and the desk's next round leaves its stamp as it was.
        val soon = System.currentTimeMillis() + 86_400_000
        desk.model.addPlan("Coat", Money(9000), soon, soon + 86_400_000, kind = PlanKind.THINKING)
        desk.round()
        laptop.round()
        assertEquals(listOf(PlanKind.THINKING), laptop.model.syncableRecords.plans.map { it.kind })
        val stamp = LedgerFileStore(desk.dir).load().plans.single().updatedAt
        desk.round()
        assertEquals(stamp, LedgerFileStore(desk.dir).load().plans.single().updatedAt)
    }

    @Test fun `a blocked computer restarts sync by mailed code, and the old key no longer opens the ledger`() {
        val study = Computer("study")
        val attic = Computer(null)
        study.model.logDecision(Money(1200), Money(450), "Lunch", null)
        study.at { study.sync.enable() }
        study.round()
        // The attic syncs through its signed-in account; test code makes that session paid.
        val account = attic.account
        attic.at {
            account.requestCode("lee@example.com")
            val code = Regex("email code for lee@example.com: (\\d{6})").find(log.readText())!!.groupValues[1]
            assertTrue(account.signIn("lee@example.com", code) is AccountClient.SignInResult.SignedIn)
            paid.appendText("${account.sessionTokenForSync()} den\n")
            assertNull(attic.sync.enable())
        }
        attic.round()
        study.at { study.sync.block(study.sync.refreshApprovals().single()) }
        attic.round()
        assertEquals(LedgerSyncCoordinator.State.NeedsKey(KeyWait.DENIED), attic.sync.state)

        // The restart dialog's two steps: a code is mailed, then the typed code confirms.
        val sentTo = mutableStateOf<String?>(null)
        val message = mutableStateOf<String?>(null)
        val typed = mutableStateOf("")
        var restarted = false
        fun step() = attic.at {
            runBlocking { restartSync(sentTo.value, "offline", "lee@example.com", { restarted = true }, attic.sync, mutableStateOf(true), message, sentTo, typed) }
        }
        step()
        assertEquals("le***@example.com", sentTo.value)
        typed.value = "000000"
        step()
        assertEquals("That code didn't match. Try again.", message.value)
        typed.value = File(records, "restart-code.txt").readText()
        step()
        assertTrue(restarted)
        // The ledger is gone from the server: the attic starts it afresh under a key of its own.
        attic.round()
        study.round()
        assertEquals(LedgerSyncCoordinator.State.NeedsKey(KeyWait.RESTARTED), study.sync.state)
    }

    @Test fun `the server refuses a token without sync, and a stale etag is a conflict`() {
        val transport = HttpLedgerTransport(System.getProperty("telvovia.server"))
        assertEquals(402, transport.get("unpaid").status)
        assertEquals(
            LedgerSyncClient.Outcome.Skipped("Sync is part of Plus."),
            LedgerSyncClient(transport, LedgerWireJson).sync(SyncedLedger(), "unpaid", ByteArray(32)),
        )
        assertEquals(204, transport.put("cellar", ByteArray(40), null).status)
        // A first upload onto a stored ledger, and an upload against an old etag, both collide.
        assertEquals(412, transport.put("cellar", ByteArray(40), null).status)
        assertEquals(412, transport.put("cellar", ByteArray(40), "\"g0-0\"").status)
    }
}
