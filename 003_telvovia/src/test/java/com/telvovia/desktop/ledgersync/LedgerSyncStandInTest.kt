package com.telvovia.desktop.ledgersync

import com.telvovia.domain.Goal
import com.telvovia.domain.LedgerSyncClient
import com.telvovia.domain.Money
import com.telvovia.domain.SyncedLedger
import com.telvovia.wire.HttpLedgerTransport
import com.telvovia.wire.KeyWait
import com.telvovia.wire.LedgerKeyExchangeClient
import com.telvovia.wire.LedgerKeyJoiner
import com.telvovia.wire.LedgerWireJson
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Instant
import java.util.Base64
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Two app data directories syncing one ledger through the stand-in (stubs/ProductServer.java). */
class LedgerSyncStandInTest {
    companion object {
        private val records: File = Files.createTempDirectory("sync-records").toFile()
        private lateinit var server: Process
        private lateinit var base: String

        @BeforeClass @JvmStatic fun start() {
            // Only this test code makes tokens paid: the stand-in reads the list named by -Dstub.syncTokens.
            val paid = File(records, "paid-tokens.txt")
            paid.writeText("desk home\nlaptop home\nstudy den\nattic den\ncellar\n")
            val port = ServerSocket(0).use { it.localPort }
            val log = File(records, "server.log")
            server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-Dstub.syncTokens=$paid",
                "stubs/ProductServer.java", "$port", records.path).redirectErrorStream(true).redirectOutput(log).start()
            base = "http://127.0.0.1:$port"
            val end = System.currentTimeMillis() + 30_000
            while (!log.readText().contains("listening on")) { check(System.currentTimeMillis() < end); Thread.sleep(50) }
        }

        @AfterClass @JvmStatic fun stop() { server.destroy() }
    }

    /** One computer: its own home, so its own LedgerKeyStore files, and its own ledger. */
    private inner class Device(val token: String) {
        val home: File = Files.createTempDirectory("home").toFile()
        val exchange = LedgerKeyExchangeClient(base)
        val transport = HttpLedgerTransport(base)
        val joiner = LedgerKeyJoiner(LedgerKeyStore.holder, exchange, { transport.get(it).status == 204 }, "Laptop")
        var ledger = SyncedLedger()

        fun <T> at(block: () -> T): T { System.setProperty("user.home", home.path); return block() }
        fun key() = at { joiner.obtainKey(token) }

        /** One round as the coordinator runs it: the goals stamped, merged through the server. */
        fun round(goals: List<Goal> = ledger.state.goals): LedgerSyncClient.Outcome = at {
            val local = ledger.stamped(emptyList(), goals, emptyList(), emptyList(), emptyList(), Instant.now(), LedgerKeyStore.deviceId())
            val key = (joiner.obtainKey(token) as LedgerKeyJoiner.Result.Key).bytes
            LedgerSyncClient(transport, LedgerWireJson).sync(local, token, key).also {
                ledger = (it as? LedgerSyncClient.Outcome.Changed)?.ledger ?: local
            }
        }
    }

    private fun goal(id: String, name: String) = Goal.create(id, name, Money(90_000))

    @Test fun `a second computer joins, is approved on the first, and both ledgers merge`() {
        val desk = Device("desk")
        val laptop = Device("laptop")
        desk.round(listOf(goal("g1", "Bike")))
        // The laptop finds a ledger it cannot open and asks the desk for the key.
        assertEquals(KeyWait.WAITING, (laptop.key() as LedgerKeyJoiner.Result.Waiting).wait)
        val request = desk.at { desk.exchange.pendingKeyRequests("desk")!!.single() }
        assertEquals("Laptop", request.label)
        val deskKey = desk.at { LedgerKeyStore.loadKey()!! }
        assertEquals(LedgerKeyExchangeClient.AllowResult.SENT, desk.at { desk.joiner.allow("desk", deskKey, request) })
        assertArrayEquals(deskKey, (laptop.key() as LedgerKeyJoiner.Result.Key).bytes)
        // The key went over sealed: the raw key never reached the server.
        assertFalse(File(records, "requests.jsonl").readText().contains(Base64.getEncoder().encodeToString(deskKey)))

        laptop.round()
        assertEquals(listOf("Bike"), laptop.ledger.state.goals.map { it.name })
        // Both change between rounds: the laptop renames the bike, the desk adds a goal.
        laptop.round(listOf(goal("g1", "Road bike")))
        desk.round(desk.ledger.state.goals + goal("g2", "Trip"))
        laptop.round()
        assertEquals(listOf("Road bike", "Trip"), desk.ledger.state.goals.map { it.name })
        assertEquals(desk.ledger.state, laptop.ledger.state)
    }

    @Test fun `a blocked computer restarts sync, and the old key no longer opens the ledger`() {
        val study = Device("study")
        val attic = Device("attic")
        study.round(listOf(goal("g1", "Bike")))
        attic.key()
        val request = study.at { study.exchange.pendingKeyRequests("study")!!.single() }
        assertTrue(study.at { study.joiner.block("study", request) })
        assertEquals(KeyWait.DENIED, (attic.key() as LedgerKeyJoiner.Result.Waiting).wait)

        assertTrue(attic.exchange.restartSyncSend("attic")!!.ok)
        assertFalse(attic.exchange.restartSyncConfirm("attic", "000000x")!!.ok)
        assertTrue(attic.exchange.restartSyncConfirm("attic", File(records, "restart-code.txt").readText())!!.ok)
        attic.at { attic.joiner.restarted() }
        // The ledger is gone from the server, so the attic starts it afresh under a key of its own.
        attic.round(listOf(goal("g3", "Desk chair")))
        assertEquals(
            LedgerSyncClient.Outcome.Skipped(LedgerSyncClient.CANNOT_READ),
            study.at { LedgerSyncClient(study.transport, LedgerWireJson).sync(study.ledger, "study", LedgerKeyStore.loadKey()!!) },
        )
    }

    @Test fun `sync is refused without a paid token, and a stale etag is a conflict`() {
        val free = HttpLedgerTransport(base)
        assertEquals(402, free.get("unpaid").status)
        assertEquals(
            LedgerSyncClient.Outcome.Skipped("Sync is part of Plus."),
            LedgerSyncClient(free, LedgerWireJson).sync(SyncedLedger(), "unpaid", ByteArray(32)),
        )
        assertEquals(TrialSync.Failure.TrialEnded, TrialSync(Files.createTempDirectory("trial").toFile(), base).start())
        assertEquals(204, free.put("cellar", ByteArray(40), null).status)
        // A first upload onto a stored ledger, and an upload against an old etag, both collide.
        assertEquals(412, free.put("cellar", ByteArray(40), null).status)
        assertEquals(412, free.put("cellar", ByteArray(40), "\"g0-0\"").status)
    }
}
