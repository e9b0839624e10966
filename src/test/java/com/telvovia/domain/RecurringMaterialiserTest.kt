/*
 * Checks how RecurringMaterialiser turns a recurring rule into one decision for each period that
 * is due up to "now". It returns those decisions and an updated rule that records the last period
 * made and whether the rule has ended. Feeding the updated rule back in must produce nothing new,
 * and a rule whose start date has not come yet must come back unchanged.
 */
package com.telvovia.domain

import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RecurringMaterialiserTest {
    private val calendar = UserCalendar(ZoneOffset.UTC, Weekday.MONDAY)

    /**
     * A previous cost of 5,000 and a new cost of 3,000 give every decision made here a diff of
     * 2,000.
     */
    private fun rule(unit: RecurringPeriodUnit, startsOn: String, maxPeriods: Int = 12) = RecurringRule.create(
        id = "r", label = "Gym", categoryKey = null, previousCents = Money(5000), newCents = Money(3000),
        periodUnit = unit, startsOn = DayKey(startsOn)!!, maxPeriods = maxPeriods,
    )

    @Test
    fun weeklyRuleMakesEachDuePeriodOnceAndAdvances() {
        val now = Instant.parse("2026-01-20T09:00:00Z")
        val first = RecurringMaterialiser.materialise(rule(RecurringPeriodUnit.WEEKLY, "2026-01-05"), now, calendar)
        // The rule starts on Monday 5 January and "now" is Tuesday 20 January, so the 5th, 12th
        // and 19th are due and the 26th is not.
        assertEquals(listOf("2026-01-05", "2026-01-12", "2026-01-19"), first.decisions.map { it.dayKey.value })
        assertTrue(first.decisions.all { it.recurringRuleId == "r" && it.diffCents == Money(2000) })
        assertEquals("2026-01-19", first.updatedRule.lastMaterialisedKey?.value)
        assertEquals(RecurringRuleStatus.ACTIVE, first.updatedRule.status)

        // Running again with the updated rule makes no decisions and returns an equal rule,
        // because lastMaterialisedKey already covers the 19th.
        val again = RecurringMaterialiser.materialise(first.updatedRule, now, calendar)
        assertEquals(emptyList<Decision>(), again.decisions)
        assertEquals(first.updatedRule, again.updatedRule)
    }

    @Test
    fun monthlyRuleEndsAfterMaxPeriods() {
        val result = RecurringMaterialiser.materialise(
            rule(RecurringPeriodUnit.MONTHLY, "2026-01-31", maxPeriods = 3), Instant.parse("2026-06-01T00:00:00Z"), calendar,
        )
        // The start day of 31 is clamped to 28 in February and comes back to 31 in March, so each
        // date follows the start day and not the previous date. After three periods the rule ends
        // even though June has already come.
        assertEquals(listOf("2026-01-31", "2026-02-28", "2026-03-31"), result.decisions.map { it.dayKey.value })
        assertEquals(RecurringRuleStatus.ENDED, result.updatedRule.status)
    }

    @Test
    fun nothingIsDueBeforeStartsOn() {
        val pending = rule(RecurringPeriodUnit.MONTHLY, "2026-03-01")
        // 23:00 UTC on 28 February still falls before 1 March in a UTC calendar.
        val result = RecurringMaterialiser.materialise(pending, Instant.parse("2026-02-28T23:00:00Z"), calendar)
        assertEquals(emptyList<Decision>(), result.decisions)
        assertEquals(pending, result.updatedRule)
    }
}
