package com.telvovia.domain

import java.time.Instant

/** How long a goal will take at the pace its allocations have kept so far. */
object GoalPace {
    /** The unit a forecast is told in. */
    enum class Unit { WEEKS, MONTHS }

    /** "About [value] [unit] to go". */
    data class Forecast(val unit: Unit, val value: Int)

    /** Forecasts up to this many weeks are told in weeks, longer ones in months. */
    private const val MAX_WEEKS = 8L

    /**
     * The time left to reach [goal]'s target, at the daily rate of the [allocations] made from
     * [trackingStartedAt] to [now]: 300 saved over 30 days with 600 still to go gives 60 days,
     * told as 2 months. Null when the goal is already reached or nothing was saved in that span.
     */
    fun timeToTarget(
        goal: Goal,
        allocations: List<GoalPaceAllocation>,
        trackingStartedAt: Instant,
        now: Instant,
        calendar: UserCalendar,
    ): Forecast? {
        val remaining = GoalProgress.remainingCents(goal.allocatedCents, goal.targetCents)
        if (remaining <= Money.zero) return null
        val saved = Money.sum(
            allocations.filter { it.occurredAt >= trackingStartedAt && it.occurredAt <= now }.map { it.amountCents },
        )
        if (saved <= Money.zero) return null
        val tracked = PaceProjection.trackedDays(trackingStartedAt, now, calendar)
        // days = remaining / (saved / tracked), rounded up so a forecast never promises too early.
        val days = ceilDiv(remaining.cents * tracked, saved.cents)
        val weeks = ceilDiv(days, 7)
        return if (weeks <= MAX_WEEKS) {
            Forecast(Unit.WEEKS, weeks.toInt())
        } else {
            Forecast(Unit.MONTHS, ceilDiv(days * 12, 365).toInt())
        }
    }

    private fun ceilDiv(a: Long, b: Long): Long = Math.floorDiv(a + b - 1, b)
}
