package com.telvovia.domain

/** Where a goal stands: active ones take new allocations, archived ones are hidden. */
enum class GoalStatus(val rawValue: String) {
    ACTIVE("active"), COMPLETED("completed"), ARCHIVED("archived");

    companion object {
        /** Null for an unknown raw value. */
        fun fromRawValue(rawValue: String): GoalStatus? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
