/*
 * Runs LedgerKeyJoiner and LedgerKeyExchangeClient against a local HTTP server that answers the
 * key-request paths. A joining device posts a request carrying its public key and then polls for
 * its status. Another device lists the pending requests and allows one by sending the ledger key
 * wrapped for that public key. When the joiner finds its request approved, it unwraps and adopts
 * the key. MemoryHolder keeps the key and the pending keypair in fields, so the tests can check
 * what the joiner saved, what it cleared and why it stopped waiting.
 */
package com.telvovia.wire

import com.sun.net.httpserver.HttpServer
import com.telvovia.domain.LedgerCrypto
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LedgerKeyExchangeTest {
    /**
     * loadOrCreateKey makes a new key and keeps it only when no key is set yet.
     */
    private class MemoryHolder(var key: ByteArray? = null) : LedgerKeyHolder {
        /**
         * The pair holds the private key as PKCS#8 first and the public key second, in the order
         * savePendingRequest stores them.
         */
        var pending: Pair<ByteArray, ByteArray>? = null
        override fun loadKey() = key
        override fun loadOrCreateKey() = key ?: LedgerCrypto.newKey().also { key = it }
        override fun adopt(key: ByteArray) { this.key = key }
        override fun forgetKey() { key = null }
        override fun loadPendingRequest() = pending
        override fun savePendingRequest(privatePkcs8: ByteArray, publicKey: ByteArray) { pending = privatePkcs8 to publicKey }
        override fun clearPendingRequest() { pending = null }
        override var stoppedWait: KeyWait? = null
    }

    /** A stand-in exchange server: join requests by id, keyed by public key, answered with a wrapped key. */
    private val requests = mutableMapOf<String, JsonObject>()
    /**
     * Maps a request id to the wrapped key string sent when that request is allowed.
     */
    private val wrapped = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/sync/key-requests") { ex ->
            val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString().ifEmpty { "{}" }).jsonObject
            fun field(name: String) = body[name]!!.jsonPrimitive.content
            val (status, answer) = when {
                // Any token other than "t" gets 401 with no body, before the path is even looked
                // at.
                ex.requestHeaders.getFirst("authorization") != "Bearer t" -> 401 to ""
                // A GET lists every stored request with createdAtMillis fixed at 1, and repeats
                // publicKey and label as the JSON values that were posted.
                ex.requestMethod == "GET" -> 200 to requests.entries.joinToString(",", "[", "]") { (id, r) ->
                    """{"id":"$id","publicKey":${r["publicKey"]},"label":${r["label"]},"createdAtMillis":1}"""
                }
                ex.requestURI.path.endsWith("/allow") -> { wrapped[field("id")] = field("wrappedKey"); 200 to "{}" }
                // The status request finds the stored request by public key. It reports "approved"
                // with the wrapped key once that id has been allowed, "waiting" before that, and
                // 404 if the key is unknown.
                ex.requestURI.path.endsWith("/status") -> requests.entries.firstOrNull { it.value["publicKey"]!!.jsonPrimitive.content == field("publicKey") }
                    ?.let { 200 to (wrapped[it.key]?.let { w -> """{"status":"approved","wrappedKey":"$w"}""" } ?: """{"status":"waiting"}""") }
                    ?: (404 to "")
                else -> { requests["r${requests.size + 1}"] = body; 200 to "{}" }
            }
            // A length of -1 tells the server that no body follows.
            ex.sendResponseHeaders(status, if (answer.isEmpty()) -1 else answer.length.toLong())
            if (answer.isNotEmpty()) ex.responseBody.write(answer.toByteArray())
            ex.close()
        }
        start()
    }
    private val client = LedgerKeyExchangeClient("http://127.0.0.1:${server.address.port}")

    @After fun stop() = server.stop(0)

    /**
     * The lambda tells the joiner whether the ledger is empty, and "Computer" is the label sent
     * with the request.
     */
    private fun joiner(holder: LedgerKeyHolder, empty: Boolean = false) = LedgerKeyJoiner(holder, client, { empty }, "Computer")

    @Test fun `a joiner asks, is approved and unwraps the ledger key`() {
        val ledgerKey = LedgerCrypto.newKey()
        val joining = MemoryHolder()
        assertEquals(LedgerKeyJoiner.Result.Waiting(KeyWait.WAITING), joiner(joining).obtainKey("t"))
        // The second call reuses the saved pending request, so the single() call below finds only
        // one request on the server.
        assertEquals(LedgerKeyJoiner.Result.Waiting(KeyWait.WAITING), joiner(joining).obtainKey("t"))

        val request = client.pendingKeyRequests("t")!!.single()
        assertEquals("Computer", request.label)
        // The approving device wraps ledgerKey for the public key in the request, and the server
        // stores it under that request's id.
        assertEquals(LedgerKeyExchangeClient.AllowResult.SENT, joiner(MemoryHolder(ledgerKey)).allow("t", ledgerKey, request))

        // The status is now approved, so the joiner unwraps with its pending private key, adopts
        // the key and clears the pending request.
        val result = joiner(joining).obtainKey("t") as LedgerKeyJoiner.Result.Key
        assertArrayEquals(ledgerKey, result.bytes)
        assertArrayEquals(ledgerKey, joining.key)
        assertNull(joining.pending)
        // A bad token gets a 401, which the client reports as null and not as an empty list.
        assertNull(client.pendingKeyRequests("wrong token"))
    }

    @Test fun `a key sealed for another keypair is not adopted`() {
        val joining = MemoryHolder()
        joiner(joining).obtainKey("t")
        val request = client.pendingKeyRequests("t")!!.single()
        val stranger = MemoryHolder().also { ensurePendingPublicKey(it) }
        // The copy keeps the joiner's request id but carries a different public key, so the key is
        // wrapped for a keypair the joiner does not have.
        val other = request.copy(publicKey = java.util.Base64.getEncoder().encodeToString(stranger.pending!!.second))
        joiner(MemoryHolder()).allow("t", LedgerCrypto.newKey(), other)

        // The joiner's public key still finds request r1 as approved, but unwrapping fails, so the
        // wait ends as EXPIRED and no key is adopted.
        assertEquals(LedgerKeyJoiner.Result.Waiting(KeyWait.EXPIRED), joiner(joining).obtainKey("t"))
        assertNull(joining.key)
        assertEquals(KeyWait.EXPIRED, joining.stoppedWait)
    }

    @Test fun `the first device on an empty ledger mints the key`() {
        val first = MemoryHolder()
        assertTrue(joiner(first, empty = true).obtainKey("t") is LedgerKeyJoiner.Result.Key)
        // On an empty ledger the key is made locally and no request is ever posted.
        assertTrue(requests.isEmpty())
    }

    @Test fun `approvals are presented oldest first`() {
        val queue = KeyApprovalQueue()
        val old = KeyRequest(id = "a", createdAtMillis = 1)
        val new = KeyRequest(id = "b", createdAtMillis = 2)
        // replace returns the request with the smallest createdAtMillis whatever the list order
        // is, and answering it moves on to the next one.
        assertEquals(old, queue.replace(listOf(new, old)))
        assertEquals(new, queue.answered(old))
    }
}
