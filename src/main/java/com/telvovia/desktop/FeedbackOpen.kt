/*
 * Immutable value pairing a string with a boolean flag, compared field by field.
 */
package com.telvovia.desktop

internal data class FeedbackOpen(
    val before: String,
    val fromPrompt: Boolean,
)
