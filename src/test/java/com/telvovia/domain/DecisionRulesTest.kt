/*
 * Checks the rules in Decision.create and the limits on allocations. A decision's diff is baseline
 * minus actual, and its kind depends on whether anything was spent and whether a recurring rule
 * produced it. Amounts that keep nothing fail with typed construction errors. AllocationPolicy
 * stops the allocations against one decision from adding up to more than its diff, and GoalLedger
 * totals allocations by goal id.
 */
package com.telvovia.domain

import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DecisionRulesTest {
    private val calendar = UserCalendar(ZoneOffset.UTC, Weekday.MONDAY)
    private val at = Instant.parse("2026-03-04T10:00:00Z")

    /**
     * Every decision built here has id "d" and the same instant; the allocation test points at "d"
     * by that id.
     */
    private fun decision(baseline: Long, actual: Long, ruleId: String? = null) = Decision.create(
        id = "d", occurredAt = at, calendar = calendar, label = null, categoryKey = null,
        baselineCents = Money(baseline), actualCents = Money(actual),
        baselineSource = BaselineSource.USER_ESTIMATE, actualSource = ActualSource.USER_ENTRY,
        recurringRuleId = ruleId,
    )

    @Test
    fun createKeepsBaselineMinusActualAndDerivesKind() {
        val spent = decision(1_200, 450)
        assertEquals(Money(750), spent.diffCents)
        assertEquals(DecisionKind.SPENT_LESS, spent.kind)
        assertEquals("2026-03-04", spent.dayKey.toString())
        assertEquals(DecisionKind.SKIPPED, decision(1_200, 0).kind)
        // With an actual of zero the kind is SKIPPED; the same amounts with a rule id give
        // REDUCED_RECURRING.
        assertEquals(DecisionKind.REDUCED_RECURRING, decision(1_200, 0, ruleId = "r").kind)
    }

    @Test
    fun createRejectsAmountsThatKeepNothing() {
        assertThrows(DecisionConstructionError.NotADiff::class.java) { decision(1_200, 1_200) }
        // A call of 0, 0 keeps nothing too, but the error is BaselineNotPositive, so the baseline
        // check comes before the NotADiff check.
        assertThrows(DecisionConstructionError.BaselineNotPositive::class.java) { decision(0, 0) }
        assertThrows(DecisionConstructionError.ActualNegative::class.java) { decision(500, -1) }
    }

    @Test
    fun allocationsOfOneDecisionStayWithinItsDiff() {
        val d = decision(1_000, 500)
        val first = Allocation.create("a1", "d", "g", Money(300))
        AllocationPolicy.validate(first, emptyList(), d)
        val second = Allocation.create("a2", "d", "g", Money(300))
        // The diff is 1,000 − 500 = 500; 300 is already allocated, so another 300 would make 600
        // and is refused.
        assertThrows(IllegalArgumentException::class.java) { AllocationPolicy.validate(second, listOf(first), d) }
        val other = Allocation.create("a3", "x", "g", Money(50))
        // Totals are grouped by goal id across decisions: 300 from "d" plus 50 from "x" for "g",
        // while the 9 for "h" is left out.
        assertEquals(Money(350), GoalLedger.allocatedCents("g", listOf(first, other, Allocation.create("a4", "d", "h", Money(9)))))
    }
}
