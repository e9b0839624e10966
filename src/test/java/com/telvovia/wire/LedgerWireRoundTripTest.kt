/*
 * Checks that a SyncedLedger holding every kind of entry survives LedgerWireJson encoding and
 * decoding unchanged. One of those entries is a plan that carries a recurrence. The test then
 * merges a local ledger holding a later edit of one decision with the decoded remote ledger. For
 * the shared id the newer write wins, and the remote entries that the local side lacks are taken
 * in.
 */
package com.telvovia.wire

import com.telvovia.domain.ActualSource
import com.telvovia.domain.Allocation
import com.telvovia.domain.BaselineSource
import com.telvovia.domain.Decision
import com.telvovia.domain.Goal
import com.telvovia.domain.LedgerEntry
import com.telvovia.domain.Money
import com.telvovia.domain.Plan
import com.telvovia.domain.PlanKind
import com.telvovia.domain.Recurrence
import com.telvovia.domain.RecurrenceEnd
import com.telvovia.domain.RecurrencePreset
import com.telvovia.domain.DayKey
import com.telvovia.domain.RecurringPeriodUnit
import com.telvovia.domain.RecurringRule
import com.telvovia.domain.SyncedLedger
import com.telvovia.domain.UserCalendar
import com.telvovia.domain.Weekday
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

class LedgerWireRoundTripTest {
    /**
     * The quarter-second in t0 means the exact equality after decoding also checks that
     * milliseconds are kept.
     */
    private val t0 = Instant.parse("2026-01-05T12:00:00.250Z")

    /**
     * Both versions of the decision share id "d1", so the merge treats them as the same entry.
     */
    private fun decision(label: String) = Decision.create(
        id = "d1", occurredAt = t0, calendar = UserCalendar(ZoneOffset.UTC, Weekday.MONDAY),
        label = label, categoryKey = "food", baselineCents = Money(1500), actualCents = Money(400),
        baselineSource = BaselineSource.USER_ESTIMATE, actualSource = ActualSource.USER_ENTRY,
    )

    @Test
    fun ledgerSurvivesTheWireAndMergesNewestWriteWins() {
        val remote = SyncedLedger(
            decisions = listOf(LedgerEntry("d1", t0, "phone", decision("Lunch"))),
            goals = listOf(LedgerEntry("g1", t0, "phone", Goal.create("g1", "Bike", Money(90_000)))),
            allocations = listOf(LedgerEntry("a1", t0, "phone", Allocation.create("a1", "d1", "g1", Money(1100)))),
            plans = listOf(LedgerEntry("p1", t0, "phone", Plan("p1", "Shoes", Money(8000), 1_767_000_000_000, 1_767_500_000_000)),
                // A "still thinking" occurrence of a series, tagged with a category and a goal.
                LedgerEntry("p2", t0, "phone", Plan("p2", "Coat", Money(9000), 1_767_000_000_000, 1_767_500_000_000,
                    kind = PlanKind.THINKING, categoryKey = "clothes", goalId = "g1", templateId = "t1", occurrenceKey = "2026-01-05",
                    recurrence = Recurrence.make(RecurrencePreset.WEEKDAYS, DayKey("2026-01-05")!!, 540, end = RecurrenceEnd.OnDate(DayKey("2026-03-01")!!))))),
            recurringRules = listOf(LedgerEntry("r1", t0, "phone", RecurringRule.create("r1", "Gym", null, Money(4000),
                Money(2500), RecurringPeriodUnit.MONTHLY, DayKey("2026-01-01")!!, lastMaterialisedKey = DayKey("2026-02-01")))),
        )
        // decode returns a nullable ledger, which is why the merge below unwraps it with !!.
        val decoded = LedgerWireJson.decode(LedgerWireJson.encode(remote))
        assertEquals(remote, decoded)

        // This desk edited the decision later; the phone's goal, allocation and plan come in.
        val edited = LedgerEntry("d1", t0.plusSeconds(60), "desk", decision("Lunch out"))
        val merged = SyncedLedger.merge(SyncedLedger(decisions = listOf(edited)), decoded!!)
        // The edit is 60 seconds newer, so it replaces the phone's decision, and everything else
        // matches the remote ledger as it was.
        assertEquals(remote.copy(decisions = listOf(edited)), merged)
    }
}
