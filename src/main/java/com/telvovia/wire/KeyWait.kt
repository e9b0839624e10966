package com.telvovia.wire

/**
 * How this device's wait for the ledger key stands. Stored by name, so a stopped wait survives a
 * restart of the app.
 */
enum class KeyWait {
    /** Asked to join; no device has answered yet. */
    WAITING,
    /** The request ran out before anyone answered it. */
    EXPIRED,
    /** Another device blocked the request. */
    DENIED,
    /** Sync was restarted elsewhere, so the key this device had no longer opens the ledger. */
    RESTARTED,
}
