/*
 * Declares a serializable record of a plan, holding its money amount as a whole-cents Long and its
 * times as millisecond Longs.
 */
package com.telvovia.desktop.support

import kotlinx.serialization.Serializable

/**
 * Fields that default to null may be left out of the encoded input. Because the class is internal,
 * it can only be used inside this module.
 */
@Serializable
internal data class PlanDto(
    val id: String,
    val label: String,
    val plannedCents: Long,
    val checkInAtMillis: Long,
    val expiresAtMillis: Long,
    val answeredAtMillis: Long? = null,
    val decisionId: String? = null,
    val kind: String? = null,
    val categoryKey: String? = null,
    val goalId: String? = null,
    val recurrence: RecurrenceDto? = null,
    val templateId: String? = null,
    val occurrenceKey: String? = null,
)
