/*
 * Computes goal figures from integer minor-unit Money values: percent complete, amount remaining,
 * the recent decisions that credited a goal, and the amount one decision credited to a goal. Each
 * function is pure and takes explicit lists, and overflow is handled with BigInteger or saturation
 * instead of wrapping.
 */
package com.telvovia.domain

import java.math.BigInteger

/**
 * Pure goal arithmetic.
 *
 * All money is integer minor units end to end (no floating point) — progress
 * percentages are computed with integer arithmetic throughout.
 */
object GoalProgress {
    /**
     * Floor of `allocatedCents * 100 / targetCents`, capped at 100; `0` when
     * `targetCents <= 0` (no meaningful ratio without a positive target) or
     * `allocatedCents <= 0`.
     */
    fun percentComplete(allocatedCents: Money, targetCents: Money): Int {
        val target = targetCents.cents
        val allocated = allocatedCents.cents
        // A negative allocation counts as no progress, so allocated -50 against a target of 1000
        // gives 0.
        if (target <= 0L || allocated <= 0L) return 0
        // Over-allocation is capped here, so 1500 against 1000 returns 100 and not 150.
        if (allocated >= target) return 100
        // Exact integer arithmetic in BigInteger: allocated * 100 can
        // overflow a 64-bit Long for a very large target. The result is
        // always < 100 here (allocated < target), so toInt() never
        // truncates.
        return BigInteger.valueOf(allocated)
            .multiply(BigInteger.valueOf(100L))
            .divide(BigInteger.valueOf(target))
            .toInt()
    }

    /**
     * `target - max(allocated, 0)`, floored at zero — a surplus is reported as
     * [Money.zero], never a negative value.
     *
     * Subtraction happens in [BigInteger], not `Long`, so it cannot wrap; the
     * result is clamped back into `Long` range before constructing the [Money].
     */
    fun remainingCents(allocatedCents: Money, targetCents: Money): Money {
        // A negative allocation is treated as zero, so target 500 with allocated -200 leaves 500,
        // not 700.
        val remaining = BigInteger.valueOf(targetCents.cents)
            .subtract(BigInteger.valueOf(maxOf(allocatedCents.cents, 0L)))
        // A negative target also lands in the first branch: target -100 with allocated 0 gives
        // Money.zero.
        val clamped = when {
            remaining.signum() < 0 -> Money.zero
            remaining.bitLength() > 63 -> Money(Long.MAX_VALUE) // > Long.MAX_VALUE
            else -> Money(remaining.toLong())
        }
        return clamped
    }

    /**
     * The most recent non-deleted decisions that have at least one allocation
     * crediting [goalId], newest first (ties broken by id, descending), at most
     * [limit] of them. Returns an empty list when [limit] is not positive.
     */
    fun recentDecisions(
        goalId: String,
        decisions: List<Decision>,
        allocations: List<Allocation>,
        limit: Int,
    ): List<Decision> {
        if (limit <= 0) return emptyList()
        // Allocations with a null decisionId are dropped, and the set removes repeats, so a
        // decision with several rows for this goal is listed only once.
        val decisionIds = allocations
            .filter { it.goalId == goalId }
            .mapNotNull { it.decisionId }
            .toSet()

        // Soft-deleted decisions are filtered out before sorting and take, so they never use up a
        // slot in the limit.
        return decisions
            .filter { decision ->
                decision.id in decisionIds && decision.deletedAt == null
            }
            .sortedWith(
                compareByDescending<Decision> { it.occurredAt }
                    .thenByDescending { it.id },
            )
            .take(limit)
    }

    /**
     * The total credited amount toward [goalId] from one specific decision,
     * summed across every positive allocation row linking the two. Capped at
     * `Long.MAX_VALUE` rather than overflowing.
     */
    fun creditedCents(
        goalId: String,
        decisionId: String,
        allocations: List<Allocation>,
    ): Money {
        var total = 0L
        for (allocation in allocations) {
            // Only allocations with a positive amount are summed, so refunds or zero rows never
            // lower the total.
            if (allocation.goalId == goalId && allocation.decisionId == decisionId && allocation.amountCents.cents > 0L) {
                // The check runs before the addition so the Long cannot wrap. With total at
                // Long.MAX_VALUE - 5 and an amount of 10, the total becomes Long.MAX_VALUE and
                // stays there.
                total = if (total > Long.MAX_VALUE - allocation.amountCents.cents) {
                    Long.MAX_VALUE
                } else {
                    total + allocation.amountCents.cents
                }
            }
        }
        // When no row matches, the result is Money(0).
        return Money(total)
    }
}
