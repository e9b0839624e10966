package com.telvovia.domain

/** How sure the user is of a decision's baseline. */
enum class Confidence(val rawValue: String) {
    LOW("low"), MEDIUM("medium"), HIGH("high");

    companion object {
        /** Null for an unknown raw value. */
        fun fromRawValue(rawValue: String): Confidence? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
