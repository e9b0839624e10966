/*
 * Holds the persisted state of the feedback prompt policy and converts it to and from a flat
 * string-keyed map. toMap writes every timestamp as whole epoch seconds and leaves out unset ones,
 * and fromMap reads them back, so a map from toMap rebuilds the same state apart from any
 * sub-second part.
 */
package com.telvovia.domain

import java.time.Instant

/**
 * The feedback prompt policy's persisted state.
 *
 * All timestamp fields except `installedAt` are `Instant?` — `null` means "not set yet".
 * The `Map` codec (`toMap` / `fromMap`) stores timestamps as epoch seconds and omits
 * unset ones, so each field round-trips cleanly.
 */
data class FeedbackPromptState(
    val installedAt: Instant,
    val lastUpgradePageSeenAt: Instant? = null,
    val askCount: Int = 0,
    val lastAskAt: Instant? = null,
    val priorAskAt: Instant? = null,
    val noThanksCount: Int = 0,
    val lastNoThanksAt: Instant? = null,
    val lastSentAt: Instant? = null,
    val pushSentEver: Boolean = false,
    val eligibleSince: Instant? = null,
    val retryPending: Boolean = false,
) {
    /**
     * epochSecond drops the fraction of a second, so an instant 10.7 seconds after the epoch is
     * stored as 10 and read back as exactly 10.
     */
    fun toMap(): Map<String, Any> = buildMap {
        put("installedAt", installedAt.epochSecond)
        lastUpgradePageSeenAt?.let { put("lastUpgradePageSeenAt", it.epochSecond) }
        put("askCount", askCount)
        lastAskAt?.let { put("lastAskAt", it.epochSecond) }
        priorAskAt?.let { put("priorAskAt", it.epochSecond) }
        put("noThanksCount", noThanksCount)
        lastNoThanksAt?.let { put("lastNoThanksAt", it.epochSecond) }
        lastSentAt?.let { put("lastSentAt", it.epochSecond) }
        put("pushSentEver", pushSentEver)
        eligibleSince?.let { put("eligibleSince", it.epochSecond) }
        put("retryPending", retryPending)
    }

    /**
     * fromMap never throws on bad input: a missing key or a value of the wrong type falls back to
     * the constructor default.
     */
    companion object {
        fun fromMap(m: Map<String, Any?>): FeedbackPromptState {
            // Any Number is accepted (Int, Long or Double) and narrowed with toLong, so 12.9
            // becomes second 12.
            fun instant(k: String): Instant? =
                (m[k] as? Number)?.let { Instant.ofEpochSecond(it.toLong()) }
            // A missing installedAt becomes Instant.EPOCH, because that field is not nullable.
            // Booleans are read only when they are stored as Boolean.
            return FeedbackPromptState(
                installedAt = instant("installedAt") ?: Instant.EPOCH,
                lastUpgradePageSeenAt = instant("lastUpgradePageSeenAt"),
                askCount = (m["askCount"] as? Number)?.toInt() ?: 0,
                lastAskAt = instant("lastAskAt"),
                priorAskAt = instant("priorAskAt"),
                noThanksCount = (m["noThanksCount"] as? Number)?.toInt() ?: 0,
                lastNoThanksAt = instant("lastNoThanksAt"),
                lastSentAt = instant("lastSentAt"),
                pushSentEver = m["pushSentEver"] as? Boolean ?: false,
                eligibleSince = instant("eligibleSince"),
                retryPending = m["retryPending"] as? Boolean ?: false,
            )
        }
    }
}
