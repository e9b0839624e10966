/*
 * Carries one goal as a serializable record, with money in whole cents, the target date as epoch
 * milliseconds, and status and text color as plain strings.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.GoalPhotoTextColor
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding: they fall back to null, or to the light text
 * color.
 */
@Serializable
internal data class GoalDto(
    val id: String,
    val name: String,
    val targetCents: Long,
    val allocatedCents: Long,
    val photoRef: String? = null,
    val targetDateEpochMillis: Long? = null,
    val status: String,
    val photoTextColor: String = GoalPhotoTextColor.LIGHT.rawValue,
    val weeklyPlan: WeeklyPlanDto? = null,
)
