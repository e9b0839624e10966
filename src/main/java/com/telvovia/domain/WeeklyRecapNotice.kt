package com.telvovia.domain

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.temporal.TemporalAdjusters

/** The weekly recap notification: when it fires, and what the week before it kept. */
object WeeklyRecapNotice {
    /** What the seven days before a fire kept. */
    data class Recap(val kept: Money)

    /** The recap fires on Sunday at 18:00, user's local time. */
    private val FIRE_DAY = DayOfWeek.SUNDAY
    private val FIRE_TIME = LocalTime.of(18, 0)

    /** The first fire strictly after [now] in the user's zone. */
    fun nextFireInstant(now: Instant, calendar: UserCalendar): Instant {
        val fire = now.atZone(calendar.zoneId).toLocalDate()
            .with(TemporalAdjusters.nextOrSame(FIRE_DAY)).atTime(FIRE_TIME).atZone(calendar.zoneId)
        // A Sunday already past 18:00 moves on to the next Sunday.
        return if (fire.toInstant().isAfter(now)) fire.toInstant() else fire.plusWeeks(1).toInstant()
    }

    /**
     * The recap for the seven days up to [at]: the sum of the live decisions' diffs in that
     * window, or null when none was logged.
     */
    fun recap(decisions: List<Decision>, at: Instant): Recap? {
        val from = at.minus(Duration.ofDays(7))
        val week = decisions.filter {
            it.deletedAt == null && it.occurredAt.isAfter(from) && !it.occurredAt.isAfter(at)
        }
        if (week.isEmpty()) return null
        return Recap(Money.sum(week.map { it.diffCents }))
    }
}
