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
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Blocking, restarting and the sync gate, on the wire against the stand-in (stubs/ProductServer.java). */
class LedgerSyncStandInTest {
    companion object {
        private val records: File = Files.createTempDirectory("sync-records").toFile()
        private lateinit var server: Process
        private lateinit var base: String

        @BeforeClass @JvmStatic fun start() {
            // Only this test code makes tokens paid: the stand-in reads the list named by -Dstub.syncTokens.
            val paid = File(records, "paid-tokens.txt")
            paid.writeText("study den\nattic den\ncellar\n")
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
        assertEquals(204, free.put("cellar", ByteArray(40), null).status)
        // A first upload onto a stored ledger, and an upload against an old etag, both collide.
        assertEquals(412, free.put("cellar", ByteArray(40), null).status)
        assertEquals(412, free.put("cellar", ByteArray(40), "\"g0-0\"").status)
    }
}
