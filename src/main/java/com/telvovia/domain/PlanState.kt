/*
 * Computes a plan's state from its fields and a caller-supplied time instead of storing it. The
 * same plan therefore moves from SCHEDULED to WAITING, and then to EXPIRED if it is a SPEND plan,
 * as time passes.
 */
package com.telvovia.domain

/**
 * Derives a plan's lifecycle state. Pure — it is recomputed from the plan and
 * the current time.
 */
enum class PlanState {
    /** Before its check-in. */
    SCHEDULED,

    /** Check-in time has arrived and it isn't expired. */
    WAITING,

    /** Already answered. */
    ANSWERED,

    /** The expiry time passed without an answer. */
    EXPIRED;

    companion object {
        fun of(plan: Plan, nowMillis: Long): PlanState = when {
            // Checked first so an answer made after expiry still reads ANSWERED.
            plan.answeredAtMillis != null -> ANSWERED
            // Only a SPEND plan expires.
            plan.kind == PlanKind.SPEND && nowMillis >= plan.expiresAtMillis -> EXPIRED
            // With check-in at 1000 and expiry at 5000, now=999 gives SCHEDULED, 1000 gives
            // WAITING and 5000 gives EXPIRED. A HABIT plan past its expiry stays WAITING.
            nowMillis >= plan.checkInAtMillis -> WAITING
            else -> SCHEDULED
        }

        /**
         * Count of SPEND plans that are still pending — i.e. not yet answered
         * and not yet expired (both SCHEDULED and WAITING derive that).
         * Habits don't count.
         */
        fun pendingSpendCount(plans: List<Plan>, nowMillis: Long): Int = plans.count { plan ->
            plan.kind == PlanKind.SPEND && when (of(plan, nowMillis)) {
                // There is no else branch, so a new state must be classified here.
                SCHEDULED, WAITING -> true
                ANSWERED, EXPIRED -> false
            }
        }
    }
}
