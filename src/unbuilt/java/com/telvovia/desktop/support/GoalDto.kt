package com.telvovia.desktop.support

import com.telvovia.domain.GoalPhotoTextColor
import kotlinx.serialization.Serializable

/**
 * Desktop-local serializable form of a goal.
 */
@Serializable
private data class GoalDto(
    val id: String,
    val name: String,
    val targetCents: Long,
    val allocatedCents: Long,
    val photoRef: String? = null,
    val targetDateEpochMillis: Long? = null,
    val status: String,
    // Falls back to the light text color when the field is absent.
    val photoTextColor: String = GoalPhotoTextColor.LIGHT.rawValue,
)
