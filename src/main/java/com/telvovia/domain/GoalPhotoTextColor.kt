package com.telvovia.domain

/**
 * The color of text drawn over a goal's photo.
 */
enum class GoalPhotoTextColor(val rawValue: String) {
    LIGHT("light"), DARK("dark");

    companion object {
        /**
         * An unknown or differently cased raw value gives null rather than throwing.
         */
        fun fromRawValue(rawValue: String): GoalPhotoTextColor? =
            entries.firstOrNull { it.rawValue == rawValue }
    }
}
