package com.telvovia.desktop.ledgersync

import androidx.compose.runtime.mutableStateOf
import com.telvovia.wire.KeyApprovalQueue
import com.telvovia.wire.KeyRequest

/**
 * Pending key-request approvals. Presentation is serial
 * ([com.telvovia.wire.KeyApprovalQueue]): [publish] shows exactly one request at a time,
 * oldest first, skipping the one dismissed until [resurface] is called.
 */
object SyncApprovals {
    private val queue = KeyApprovalQueue()
    private var known: Set<String> = emptySet()
    private var hidden: String? = null // identity dismissed this session; not re-shown

    /** The request currently being presented, held in snapshot state so Compose observes changes. */
    private val currentState = mutableStateOf<KeyRequest?>(null)

    val current: KeyRequest? get() = currentState.value

    private fun setCurrent(request: KeyRequest?) {
        currentState.value = request
    }

    /** Identities of every request published so far in this process. */
    @Synchronized fun knownIdentities(): Set<String> = known

    /** Replace the queue with the pending set and show the oldest unless it was dismissed. */
    @Synchronized
    fun publish(requests: List<KeyRequest>) {
        // Identities accumulate across calls and are never removed, so answered or withdrawn
        // requests stay known.
        known = known + requests.map { it.identity }
        // Only the oldest is checked against the dismissal. If the dismissed request is no longer
        // oldest, the new oldest shows; while it stays oldest, nothing shows.
        setCurrent(queue.replace(requests)?.takeIf { it.identity != hidden })
    }

    /** Approve/deny of `request` finished: drop that queue entry and show the next one. */
    @Synchronized
    fun answered(request: KeyRequest) {
        setCurrent(queue.answered(request))
    }

    /** The user dismissed the modal: don't re-show this request until resurfaced. */
    @Synchronized
    fun dismissed() {
        // With nothing shown this clears the dismissal, so the next publish shows the oldest.
        hidden = current?.identity
        setCurrent(null)
    }

    /** Clear the dismissal and show the oldest pending request again. */
    @Synchronized
    fun resurface() {
        hidden = null
        setCurrent(queue.oldest())
    }
}
