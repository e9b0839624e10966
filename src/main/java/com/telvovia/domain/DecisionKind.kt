package com.telvovia.domain

/** What sort of saving a decision records; [Decision.create] derives it from the amounts. */
enum class DecisionKind(val rawValue: String) {
    /** Spent something, but less than the baseline. */
    SPENT_LESS("spentLess"),

    /** Spent nothing at all. */
    SKIPPED("skipped"),

    /** Chose a cheaper alternative. */
    SWAPPED("swapped"),

    /** A recurring cost brought down, materialised from a recurring rule. */
    REDUCED_RECURRING("reducedRecurring");

    companion object {
        /** Null for an unknown raw value. */
        fun fromRawValue(rawValue: String): DecisionKind? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
