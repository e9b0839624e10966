package com.telvovia.wire

/**
 * The requests waiting for an answer on this device, presented one at a time, oldest first.
 * Each call returns the request to present next, or null when none is left.
 */
class KeyApprovalQueue {
    private val pending = mutableListOf<KeyRequest>()

    /** Replaces the queue with the server's current list. */
    @Synchronized
    fun replace(requests: List<KeyRequest>): KeyRequest? {
        pending.clear()
        pending += requests.distinctBy { it.identity }.sortedBy { it.createdAtMillis }
        return oldest()
    }

    /** Drops [request] once it was answered. */
    @Synchronized
    fun answered(request: KeyRequest): KeyRequest? {
        pending.removeAll { it.identity == request.identity }
        return oldest()
    }

    @Synchronized
    fun oldest(): KeyRequest? = pending.firstOrNull()
}
