/*
 * Checks how money is parsed and rescaled. Money.parsing reads a typed string with a given number
 * of minor-unit digits and a grouping separator, and returns null for input it cannot take.
 * CurrencyDigits looks up digit counts by currency code. CurrencyRescale converts single amounts,
 * and then a whole ledger, between digit counts: diffs are worked out again, and a goal whose
 * target rounds to nothing is dropped together with its allocations.
 */
package com.telvovia.domain

import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MoneyTest {
    @Test
    fun parsingReadsTypedAmountsIntoMinorUnits() {
        // The third argument is the grouping separator. "1,234.5" with two digits pads the
        // fraction and gives 123,450.
        assertEquals(Money(123_450), Money.parsing("1,234.5", 2, ","))
        assertEquals(Money(123_456), Money.parsing("1.234,56", 2, "."))
        assertEquals(Money(1_234), Money.parsing("1 234", 0, " "))
        // Three fraction digits are too many for two, any fraction is too many for zero digits,
        // and negative or blank input is rejected, each with null.
        assertNull(Money.parsing("12.345", 2, ","))
        assertNull(Money.parsing("12.5", 0, ","))
        assertNull(Money.parsing("-5", 2, ","))
        assertNull(Money.parsing(" ", 2, ","))
    }

    @Test
    fun currencyDigitsFollowIso() {
        assertEquals(2, CurrencyDigits.minorUnitDigits("USD"))
        assertEquals(0, CurrencyDigits.minorUnitDigits("JPY"))
        // A code that cannot be found falls back to 2 digits.
        assertEquals(2, CurrencyDigits.minorUnitDigits("not a code"))
        // The display digit count is looked up on its own, and for TWD it is 0.
        assertEquals(0, CurrencyDigits.displayDigits("TWD"))
    }

    @Test
    fun rescaleMovesEveryAmountBetweenDigitCounts() {
        // USD 12.50 becomes 13 yen (half away from zero), and 13 yen back is 13.00.
        assertEquals(13L, CurrencyRescale.convert(1_250, 2, 0))
        assertEquals(-13L, CurrencyRescale.convert(-1_250, 2, 0))
        assertEquals(1_300L, CurrencyRescale.convert(13, 0, 2))

        val calendar = UserCalendar(ZoneOffset.UTC, Weekday.MONDAY)
        val decision = Decision.create(
            "d", Instant.parse("2026-01-05T10:00:00Z"), calendar, null, null, Money(1_000), Money(250),
            BaselineSource.USER_ESTIMATE, ActualSource.USER_ENTRY,
        )
        val kept = Goal.create("kept", "Bike", Money(50_000), Money(750))
        // A 0.40 target rounds to 0 yen, which no goal may have: it is dropped with its allocation.
        val tiny = Goal.create("tiny", "Gum", Money(40))
        val allocations = listOf(
            Allocation.create("a1", "d", "kept", Money(750)),
            Allocation.create("a2", "d", "tiny", Money(30)),
        )
        val after = CurrencyRescale.apply(
            CurrencyRescale.Ledger(listOf(decision), listOf(kept, tiny), allocations, emptyList(), emptyList()), 2, 0,
        )
        // The baseline 1,000 becomes 10 and the actual 250 becomes 3 (2.5 rounds away from zero).
        // The diff is 10 − 3 = 7 and not 750 rescaled, which would round to 8.
        assertEquals(listOf(Money(10), Money(3), Money(7)), after.decisions.map { it.baselineCents }
            + after.decisions.map { it.actualCents } + after.decisions.map { it.diffCents })
        // The 750 allocated becomes 8 yen (7.5 rounds away from zero), and "tiny" is gone.
        assertEquals(listOf("kept" to Money(8)), after.goals.map { it.id to it.allocatedCents })
        // Allocation a2 is dropped because it pointed at the removed goal "tiny".
        assertEquals(listOf("a1"), after.allocations.map { it.id })
    }
}
