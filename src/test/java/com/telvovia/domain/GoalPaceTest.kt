/*
 * Checks the forecasts for goals and savings. GoalPace turns the amount still missing from a goal,
 * at the rate saved since tracking began, into a time in calendar units. PaceProjection scales the
 * diffs kept so far up to a year. WeeklyPlan sets an amount for each week that grows or shrinks by
 * a fixed step, and compares what was saved with what was planned up to a given day. All of these
 * use one start instant and a "now" 29 days later.
 */
package com.telvovia.domain

import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class GoalPaceTest {
    private val calendar = UserCalendar(ZoneOffset.UTC, Weekday.MONDAY)
    private val start = Instant.parse("2026-01-01T09:00:00Z")
    private val now = start.plus(Duration.ofDays(29))

    @Test
    fun timeToTargetFollowsTheRateSavedSinceTrackingStarted() {
        val goal = Goal.create("g", "Bike", Money(900), allocatedCents = Money(300))
        val saved = listOf(GoalPaceAllocation(Money(300), start.plus(Duration.ofDays(3))))
        // 300 over 30 days, 600 to go: 60 days, told as 2 months.
        assertEquals(GoalPace.Forecast(GoalPace.Unit.MONTHS, 2), GoalPace.timeToTarget(goal, saved, start, now, calendar))
        val reached = Goal.create("g", "Bike", Money(300), allocatedCents = Money(300))
        // A goal whose allocation already meets its target has no forecast, so the result is null.
        assertNull(GoalPace.timeToTarget(reached, saved, start, now, calendar))
    }

    @Test
    fun annualPaceScalesLiveDiffsToAYear() {
        val d = Decision.create(
            "d", start.plus(Duration.ofDays(1)), calendar, null, null, Money(800), Money(200),
            BaselineSource.USER_ESTIMATE, ActualSource.USER_ENTRY,
        )
        // The kept diff is 800 − 200 = 600, and 600 × 365 / 30 = 7,300, the same 30-day span the
        // forecast above uses.
        assertEquals(Money(7_300), PaceProjection.annualCents(listOf(d), start, now, calendar))
        // With no decisions the result is null, not zero.
        assertNull(PaceProjection.annualCents(emptyList(), start, now, calendar))
    }

    @Test
    fun weeklyPlanPlansTheWeeksSoFar() {
        val plan = WeeklyPlan(Money(100), WeeklyPlan.Order.START_SMALL, start)
        // START_SMALL plans 100 × week for weeks 1 to 52: 100 × (52 × 53 / 2) = 137,800.
        assertEquals(Money(137_800), plan.totalCents)
        // Day 15 is in week 3: 100 + 200 + 300 planned.
        val progress = plan.progress(Money(600), start.plus(Duration.ofDays(15)), calendar)
        assertEquals(3, progress.week)
        assertEquals(Money(600), progress.plannedCents)
        // The 600 saved exactly matches the 600 planned, which gives ON_PLAN.
        assertEquals(WeeklyPlan.Standing.ON_PLAN, progress.standing)
        // START_BIG runs the same amounts in reverse order: week 1 is 5,200, week 2 is 5,100 and
        // week 3 is 5,000.
        assertEquals(Money(5_000), WeeklyPlan(Money(100), WeeklyPlan.Order.START_BIG, start).amountForWeek(3))
    }

    @Test
    fun goalCreateRejectsANonPositiveTarget() {
        assertThrows(GoalConstructionError.TargetNotPositive::class.java) { Goal.create("g", "Bike", Money.zero) }
    }
}
