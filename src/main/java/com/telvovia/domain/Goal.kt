/*
 * Holds a savings goal that can only be built through the companion's create, which throws
 * GoalConstructionError for a target of zero or less or a negative allocated amount. The
 * constructor is private, and @ConsistentCopyVisibility makes the generated copy private too, so
 * outside callers cannot skip those checks. The with method rebuilds through create, so the checks
 * run again.
 */
package com.telvovia.domain

import java.time.Instant

@ConsistentCopyVisibility
data class Goal private constructor(
    val id: String,
    val name: String,
    val targetCents: Money,
    val allocatedCents: Money,
    val photoRef: String?,
    val targetDate: Instant?,
    val status: GoalStatus,
    val photoTextColor: GoalPhotoTextColor,
    /** The 52-week savings plan behind a weekly goal; null for a once-off target. */
    val weeklyPlan: WeeklyPlan?,
) {
    /** The same goal with a recomputed allocated total, checked again through [create]. */
    fun with(allocatedCents: Money): Goal = create(
        id, name, targetCents, allocatedCents, photoRef, targetDate, status, photoTextColor, weeklyPlan,
    )

    companion object {
        fun create(
            id: String,
            name: String,
            targetCents: Money,
            allocatedCents: Money = Money.zero,
            photoRef: String? = null,
            targetDate: Instant? = null,
            status: GoalStatus = GoalStatus.ACTIVE,
            photoTextColor: GoalPhotoTextColor = GoalPhotoTextColor.LIGHT,
            weeklyPlan: WeeklyPlan? = null,
        ): Goal {
            // A target equal to Money.zero is rejected too, so every goal built here has a target
            // above zero.
            if (targetCents <= Money.zero) throw GoalConstructionError.TargetNotPositive
            // Zero is allowed. Nothing caps allocated at the target, so allocated may exceed it.
            if (allocatedCents < Money.zero) throw GoalConstructionError.AllocatedNegative

            return Goal(
                id = id,
                name = name,
                targetCents = targetCents,
                allocatedCents = allocatedCents,
                photoRef = photoRef,
                targetDate = targetDate,
                status = status,
                photoTextColor = photoTextColor,
                weeklyPlan = weeklyPlan,
            )
        }
    }
}
