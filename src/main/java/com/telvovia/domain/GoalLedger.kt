package com.telvovia.domain

/** A goal's saved total, always recomputed from the allocations rather than kept as a running sum. */
object GoalLedger {
    /** The sum of every allocation to [goalId]; zero when there is none. */
    fun allocatedCents(goalId: String, allocations: List<Allocation>): Money =
        Money.sum(allocations.filter { it.goalId == goalId }.map { it.amountCents })
}
