package com.telvovia.desktop.support

import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of the premium state, the current week and the goals.
 *
 * `schemaVersion` defaults to 1 and is omitted from the encoded form while it keeps that value.
 */
@Serializable
data class VoiceSnapshot(
    val schemaVersion: Int = 1,
    val isPremium: Boolean,
    val week: String?,
    val goals: List<Goal>,
) {
    /**
     * All three fields lack defaults, so decoding a goal fails when any of them is missing.
     */
    @Serializable
    data class Goal(
        val id: String,
        val name: String,
        val line: String,
    )
}
