package com.telvovia.desktop.support

/**
 * Three voiced text lines: this week, the goal, and the line for a week with nothing in it.
 */
data class VoiceLines(
    val thisWeek: String,
    val goal: String,
    val nothingThisWeek: String,
)
