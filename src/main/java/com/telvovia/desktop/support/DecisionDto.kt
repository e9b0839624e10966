/*
 * Holds one serializable decision record: when it occurred with its day, week and month keys, a
 * kind, amounts in cents with their sources, optional descriptive fields, a list of options and a
 * nullable deletion timestamp.
 */
package com.telvovia.desktop.support

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding, while every other property is required, so
 * input missing one of those fails to decode.
 */
@Serializable
internal data class DecisionDto(
    val id: String,
    val occurredAtEpochMillis: Long,
    val dayKey: String,
    val weekYear: Int,
    val weekOfYear: Int,
    val weekFirstWeekday: Int,
    val monthKey: String,
    val kind: String,
    val diffCents: Long,
    val label: String? = null,
    val categoryKey: String? = null,
    val baselineCents: Long,
    val actualCents: Long,
    val baselineSource: String,
    val actualSource: String,
    val confidence: String? = null,
    val note: String? = null,
    val options: List<DecisionOptionDto> = emptyList(),
    val recurringRuleId: String? = null,
    val deletedAtEpochMillis: Long? = null,
)
