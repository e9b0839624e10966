/*
 * Checks that MilestoneTimeline dates each milestone to the decision that first crosses its
 * threshold, counting decisions in time order. The result also reports the next money milestone
 * and the next count milestone that are not yet reached.
 */
package com.telvovia.domain

import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

class MilestoneTimelineTest {
    private val calendar = UserCalendar(ZoneOffset.UTC, Weekday.MONDAY)

    /**
     * The baseline is the kept amount plus 100 and the actual is 100, so each diff is exactly
     * keptCents. Each decision falls one more day after noon on 1 January.
     */
    private fun decision(day: Int, keptCents: Int) = Decision.create(
        id = "d$day", occurredAt = Instant.parse("2026-01-01T12:00:00Z").plusSeconds(86_400L * day),
        calendar = calendar, label = null, categoryKey = null,
        baselineCents = Money(keptCents + 100), actualCents = Money(100),
        baselineSource = BaselineSource.USER_ESTIMATE, actualSource = ActualSource.USER_ENTRY,
    )

    @Test
    fun milestonesAreReachedByTheDecisionThatCrossesTheThreshold() {
        // Ten decisions of 12.00 each: the ninth crosses 100.00 kept, the tenth makes ten logged.
        val decisions = (1..10).map { decision(it, 1200) }.shuffled()
        val result = MilestoneTimeline.evaluate(decisions, minorUnitDigits = 2, currencyCode = "USD")

        assertEquals(
            listOf(MilestoneKind.KEPT_100 to decision(9, 1200).occurredAt, MilestoneKind.TEN_DECISIONS to decision(10, 1200).occurredAt),
            result.reached.map { it.milestone.kind to it.occurredAt },
        )
        // Ten decisions of 1,200 keep 12,000, so the next money milestone is KEPT_500, whose
        // target is 50,000 minor units at two digits.
        assertEquals(
            MilestoneTimeline.Progress(
                MilestoneKind.KEPT_500, MilestoneAchievement.Kept(Money(12_000)), MilestoneAchievement.Kept(Money(50_000)),
            ),
            result.nextMoney,
        )
        assertEquals(MilestoneKind.TWENTY_FIVE_DECISIONS, result.nextCount?.kind)
    }
}
