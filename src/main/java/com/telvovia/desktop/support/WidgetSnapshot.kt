/*
 * A kotlinx-serialization model of what a desktop widget shows: premium and hidden flags, optional
 * week, check-in and goal sections, and label texts, with amounts already held as display strings.
 */
package com.telvovia.desktop.support

import kotlinx.serialization.Serializable

@Serializable
data class WidgetSnapshot(
    val schemaVersion: Int = 1,
    val isPremium: Boolean,
    val hidden: Boolean,
    val week: Week?,
    val checkIn: CheckIn?,
    val goal: Goal?,
    val labels: Labels = Labels(),
) {
    @Serializable
    data class Week(val total: String, val decisions: String)

    @Serializable
    data class CheckIn(val label: String, val time: String, val atMillis: Long)

    @Serializable
    data class Goal(
        val name: String,
        val saved: String,
        val ofTarget: String,
        val progress: Double,
        val photo: String?,
    )

    /**
     * Each default supplies English text whenever a label is not provided.
     */
    @Serializable
    data class Labels(
        val hidden: String = "Hidden while the app is locked.",
        val goalEmpty: String = "Add a goal in Keep the Diff.",
        val logPrompt: String = "What did you skip, save, or swap today?",
    )
}
