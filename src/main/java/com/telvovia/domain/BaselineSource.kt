package com.telvovia.domain

/** Where a decision's baseline amount came from. */
enum class BaselineSource(val rawValue: String) {
    /** The user's own estimate of what it would have cost. */
    USER_ESTIMATE("userEstimate");

    companion object {
        /** Null for an unknown raw value. */
        fun fromRawValue(rawValue: String): BaselineSource? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
