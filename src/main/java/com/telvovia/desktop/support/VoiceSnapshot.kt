package com.telvovia.desktop.support

import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of the premium state, the current week and the goals.
 */
@Serializable
data class VoiceSnapshot(
    val schemaVersion: Int = 1,
    val isPremium: Boolean,
    val week: String?,
    val goals: List<Goal>,
) {
    /**
     * Fields with defaults may be missing from serialized input; decoding then uses the declared
     * default values.
     */
    @Serializable
    data class Goal(
        val id: String,
        val name: String,
        val line: String,
        val photoRef: String? = null,
        val darkText: Boolean = false,
        val fraction: Double = 0.0,
    )
}
