/*
 * Maps schedule cadences to and from lowercase strings; unknown or null input parses to null.
 */
package com.telvovia.domain

/** Cadence of a schedule, lowercase on the wire. */
enum class RecurrenceFrequency {
    DAILY, WEEKLY, MONTHLY, YEARLY;

    val wireName: String get() = name.lowercase()

    companion object {
        fun fromWire(value: String?): RecurrenceFrequency? = entries.find { it.wireName == value }
    }
}
