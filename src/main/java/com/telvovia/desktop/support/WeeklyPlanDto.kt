/*
 * Serializable record of a weekly plan: cents step, order text and start time in epoch
 * milliseconds.
 */
package com.telvovia.desktop.support

import kotlinx.serialization.Serializable

@Serializable
internal data class WeeklyPlanDto(
    val stepCents: Long,
    val order: String,
    val startedAtEpochMillis: Long,
)
