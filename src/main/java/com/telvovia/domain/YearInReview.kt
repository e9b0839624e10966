package com.telvovia.domain

import java.time.Instant
import java.time.Month

/** The year-in-review card: which year it covers, and that year's figures. */
object YearInReview {
    /**
     * @property keptCents the year's diffs summed.
     * @property biggest the year's largest diff; null when there is none.
     * @property goalsReached goals reached (completed, or funded to target).
     */
    data class Summary(
        val year: Int,
        val keptCents: Money,
        val diffCount: Int,
        val biggest: Decision?,
        val goalsReached: Int,
    )

    /** December shows the year ending, January the year just ended; other months show no card. */
    fun cardYear(now: Instant, calendar: UserCalendar): Int? {
        val date = now.atZone(calendar.zoneId).toLocalDate()
        return when (date.month) {
            Month.DECEMBER -> date.year
            Month.JANUARY -> date.year - 1
            else -> null
        }
    }

    /** The figures for [year], from the live decisions whose day falls in it. */
    fun summary(year: Int, decisions: List<Decision>, goals: List<Goal>): Summary {
        val inYear = decisions.filter { it.deletedAt == null && DayKey.parse(it.dayKey.value)?.year == year }
        return Summary(
            year = year,
            keptCents = Money.sum(inYear.map { it.diffCents }),
            diffCount = inYear.size,
            biggest = inYear.maxByOrNull { it.diffCents.cents },
            goalsReached = goals.count { isReached(it) },
        )
    }

    fun isReached(goal: Goal): Boolean =
        goal.status == GoalStatus.COMPLETED || goal.allocatedCents >= goal.targetCents
}
