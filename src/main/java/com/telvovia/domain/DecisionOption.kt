package com.telvovia.domain

/** One alternative weighed in a decision, e.g. "taxi" considered against "bus" chosen. */
data class DecisionOption(
    val role: DecisionOptionRole,
    val label: String?,
    val amountCents: Money,
)
