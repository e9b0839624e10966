package com.telvovia.domain

/** Where a decision's actual amount came from. */
enum class ActualSource(val rawValue: String) {
    /** Typed in by the user. */
    USER_ENTRY("userEntry");

    companion object {
        /** Null for an unknown raw value. */
        fun fromRawValue(rawValue: String): ActualSource? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
