package com.telvovia.domain

import java.time.Instant

/** One amount credited to a goal, dated by its decision's occurredAt, as [GoalPace] reads it. */
data class GoalPaceAllocation(val amountCents: Money, val occurredAt: Instant)
