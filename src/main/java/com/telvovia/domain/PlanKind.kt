package com.telvovia.domain

/**
 * What a plan asks at its check-in: a planned SPEND (the only kind that expires), a HABIT to keep,
 * or a THINKING want the user is deliberately waiting on.
 */
enum class PlanKind {
    SPEND, HABIT, THINKING;

    /** Lowercase on the wire. */
    val wireName: String get() = name.lowercase()

    companion object {
        /** An absent kind is SPEND, which is never written; an unknown one throws. */
        fun fromWire(value: String?): PlanKind =
            if (value == null) SPEND else entries.first { it.wireName == value }
    }
}
