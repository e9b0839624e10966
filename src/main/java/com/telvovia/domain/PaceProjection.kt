package com.telvovia.domain

import java.time.Instant
import java.time.temporal.ChronoUnit

/** Projects the diffs kept since tracking started onto a whole year. */
object PaceProjection {
    /** Days in a year, for the annual projection. */
    private const val DAYS_PER_YEAR = 365L

    /** The shortest span a pace is measured over, so one good first day is not taken as a rate. */
    internal const val MIN_TRACKED_DAYS = 7L

    /**
     * Live diffs kept from [trackingStartedAt] to [now], scaled to 365 days: 700 kept over the
     * first 14 days projects 18 250. Null when nothing positive was kept in that span.
     */
    fun annualCents(
        decisions: List<Decision>,
        trackingStartedAt: Instant,
        now: Instant,
        calendar: UserCalendar,
    ): Money? {
        val kept = Money.sum(
            decisions
                .filter { it.deletedAt == null && it.occurredAt >= trackingStartedAt && it.occurredAt <= now }
                .map { it.diffCents },
        )
        if (kept <= Money.zero) return null
        return Money(kept.cents * DAYS_PER_YEAR / trackedDays(trackingStartedAt, now, calendar))
    }

    /**
     * Calendar days from the start day to today in the user's zone, both counted, and never fewer
     * than [MIN_TRACKED_DAYS].
     */
    internal fun trackedDays(trackingStartedAt: Instant, now: Instant, calendar: UserCalendar): Long {
        val days = ChronoUnit.DAYS.between(
            trackingStartedAt.atZone(calendar.zoneId).toLocalDate(),
            now.atZone(calendar.zoneId).toLocalDate(),
        ) + 1
        return maxOf(days, MIN_TRACKED_DAYS)
    }
}
