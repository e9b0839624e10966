/*
 * Every hook reads the empty flag set or returns a fixed null, false or empty value, so they all
 * report off together. The only behaviour here is the stalling wrapper from wrap. It parks open on
 * a CompletableDeferred that only its own close completes, so a caller has to call close to get a
 * result back.
 */
package com.telvovia.desktop.checkout

import java.net.URI
import kotlinx.coroutines.CompletableDeferred

/**
 * Development hooks for simulating checkout behaviour. No flags are set, so
 * every hook reports "off" and [wrap] hands back the real window.
 */
object DevCheckoutSim {
    private val flags: Set<String> = emptySet()

    /** Whether the simulated checkout counts as paid. */
    val paid: Boolean get() = "paid" in flags

    val autoSave: Boolean get() = false

    /** Shortened load timing when "fast" is set, the defaults otherwise. */
    val timing: LoadTiming get() = if ("fast" in flags) LoadTiming(1500L, 1500L) else LoadTiming()

    val script: List<String> get() = emptyList()

    val reopenAfter: Long? get() = null

    val realTestUrl: String? get() = null

    /**
     * Whether [url] is plain http on this machine (127.0.0.1, localhost or ::1)
     * with no user info.
     */
    fun isLocalTestAddress(url: String): Boolean {
        // A string that URI cannot parse, such as one with an inner space, counts as not local
        // instead of throwing.
        val u = try { URI(url.trim()) } catch (e: Exception) { return false }
        if (u.scheme != "http" || u.rawUserInfo != null) return false
        if (u.host !in setOf("127.0.0.1", "localhost", "[::1]", "::1")) return false
        return true
    }

    val browserStub: String? get() = null

    val walkThroughName: String?
        get() = null

    val paidFirstName: String? get() = null

    val signedEmail: String?
        get() = null

    val paidEmail: String?
        get() = null

    val attach: String? get() = null

    val send: String? get() = null

    /** True when any simulation hook is on. */
    val active: Boolean get() = flags.isNotEmpty() || browserStub != null

    /**
     * Returns [real] unless "stall" or "stall_once" is set; then opens wait
     * until [CheckoutWindow.close] releases them.
     */
    fun wrap(real: CheckoutWindow): CheckoutWindow {
        val forever = "stall" in flags
        val once = "stall_once" in flags
        // With neither stall flag set, the real window comes back unwrapped and nothing sits
        // between caller and window.
        if (!forever && !once) return real
        return object : CheckoutWindow {
            /**
             * Once set, this makes later opens under stall_once pass straight through to the real
             * window.
             */
            private var stalled = false

            @Volatile
            private var gate: CompletableDeferred<Unit>? = null

            override val isAvailable: Boolean get() = true

            override suspend fun open(url: String, words: CheckoutWords, parent: ParentBounds?, onShown: () -> Unit): CheckoutOutcome? {
                // "stall" holds every open; "stall_once" only the first one.
                if (!forever && (!once || stalled)) return real.open(url, words, parent, onShown)
                // Waits until close() completes the gate, without calling onShown.
                stalled = true
                // A new gate is made for each parked open, and close completes only the one stored
                // last.
                val g = CompletableDeferred<Unit>()
                gate = g
                g.await()
                // The real window was never opened for this call, so Closed is the result whatever
                // close did.
                return CheckoutOutcome.Closed
            }

            override fun close() {
                // Completing releases a parked open, and completing an already finished gate has
                // no effect; the real window is closed either way.
                gate?.complete(Unit)
                real.close()
            }
        }
    }

}
