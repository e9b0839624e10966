package com.telvovia.desktop.support

import com.telvovia.domain.Allocation
import com.telvovia.domain.Decision
import com.telvovia.domain.Goal
import com.telvovia.domain.Plan
import com.telvovia.domain.RecurringRule
import java.time.Instant

/**
 * Everything that survives a restart.
 */
data class PersistedState(
    val decisions: List<Decision> = emptyList(),
    val isPremium: Boolean = false,
    val goals: List<Goal> = emptyList(),
    val allocations: List<Allocation> = emptyList(),
    val plans: List<Plan> = emptyList(),
    val trackingStartedAt: Instant? = null,
    val recurringRules: List<RecurringRule> = emptyList(),
    val lastGeneratedKeys: Map<String, String> = emptyMap(),
)
