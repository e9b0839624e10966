/*
 * Holds the saved application state as a single kotlinx.serialization record, so it can be encoded
 * and decoded in one pass.
 */
package com.telvovia.desktop.support

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any of them; being internal, the
 * class is visible only within this module.
 */
@Serializable
internal data class PersistedStateDto(
    val decisions: List<DecisionDto> = emptyList(),
    val isPremium: Boolean = false,
    val goals: List<GoalDto> = emptyList(),
    val allocations: List<AllocationDto> = emptyList(),
    val plans: List<PlanDto> = emptyList(),
    val trackingStartedAtEpochMillis: Long? = null,
    val recurringRules: List<RecurringRuleDto> = emptyList(),
    val lastGeneratedKeys: Map<String, String> = emptyMap(),
)
