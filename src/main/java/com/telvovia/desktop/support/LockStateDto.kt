package com.telvovia.desktop.support

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as unlocked, with no backoff.
 */
@Serializable
data class LockStateDto(
    val lockEnabled: Boolean = false,
    val saltBase64: String? = null,
    val hashBase64: String? = null,
    val failedAttempts: Int = 0,
    val nextAllowedAtEpochMillis: Long? = null,
    val lapseNoticePending: Boolean = false,
    /** Seconds in the background before the lock comes back; 0 leaves the gate's own grace window. */
    val lockAfterSeconds: Int = 0,
    /** Whether the desktop widget hides amounts while the lock is on. */
    val hideWidgetAmounts: Boolean = false,
)
