/*
 * Checks how instants map to day, week and month keys under three calendars that differ in time
 * zone or first weekday. One instant close to midnight is passed through each calendar, which
 * shows that both the zone and the week start change the result. The tests also cover weeks that
 * cross a year boundary, key strings that fail to parse and so give null, and how TrackingAnchor
 * picks the start of tracking.
 */
package com.telvovia.domain

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CalendarKeysTest {
    /**
     * The two Monday calendars differ only in zone, and the two UTC calendars differ only in week
     * start, so each assertion isolates one factor.
     */
    private val utcMonday = UserCalendar(ZoneOffset.UTC, Weekday.MONDAY)
    private val tokyoMonday = UserCalendar(ZoneId.of("Asia/Tokyo"), Weekday.MONDAY)
    private val utcSunday = UserCalendar(ZoneOffset.UTC, Weekday.SUNDAY)

    @Test
    fun keysFollowTheUsersZoneAndWeekStart() {
        // Sunday 23:30 in UTC is already Monday 08:30 in Tokyo.
        val at = Instant.parse("2026-01-04T23:30:00Z")
        assertEquals("2026-01-04", PeriodKeys.dayKey(at, utcMonday).toString())
        assertEquals("2026-01-05", PeriodKeys.dayKey(at, tokyoMonday).toString())
        // The week key stores the calendar's first weekday: 2 for Monday-first and 1 for
        // Sunday-first, as the keys below show.
        assertEquals(WeekKey(year = 2026, week = 1, firstWeekday = 2), PeriodKeys.weekKey(at, utcMonday))
        assertEquals(WeekKey(year = 2026, week = 2, firstWeekday = 2), PeriodKeys.weekKey(at, tokyoMonday))
        // A Sunday-first week starts on that Sunday: Sun 4 – Sat 10 January is week 1 of 2026.
        assertEquals(WeekKey(year = 2026, week = 1, firstWeekday = 1), PeriodKeys.weekKey(at, utcSunday))
        val sunday = PeriodKeys.dayKey(at, utcMonday)
        // In a Monday-first week, Sunday 4 January belongs to the week that began on Monday 29
        // December 2025. In a Sunday-first week, that Sunday is itself the start.
        assertEquals("2025-12-29", PeriodKeys.startOfWeek(sunday, utcMonday).toString())
        assertEquals(sunday, PeriodKeys.startOfWeek(sunday, utcSunday))
        assertEquals(Weekday.SUNDAY.rawValue, PeriodKeys.weekdayNumber(sunday))
        // The day key is read in the calendar's zone: noon in Tokyo (UTC+9) on 4 January is 03:00
        // UTC.
        assertEquals(Instant.parse("2026-01-04T03:00:00Z"), PeriodKeys.instant(sunday, 12, 0, tokyoMonday))
    }

    @Test
    fun weekKeysCrossTheYearBoundary() {
        // Wednesday 31 December 2025 lies in ISO week 1 of 2026, but in December's month key.
        val at = Instant.parse("2025-12-31T12:00:00Z")
        assertEquals(WeekKey(2026, 1, 2), PeriodKeys.weekKey(at, utcMonday))
        assertEquals("2025-12", PeriodKeys.monthKey(at, utcMonday).toString())
        assertEquals("2026-01-01", PeriodKeys.addingDays(1, PeriodKeys.dayKey(at, utcMonday)).toString())
        // Week keys compare the year before the week, so week 52 of 2025 sorts ahead of week 1 of
        // 2026 even though 52 is larger than 1.
        assertTrue(WeekKey(2025, 52, 2) < WeekKey(2026, 1, 2))
    }

    @Test
    fun malformedKeysAreRejected() {
        assertEquals("2024-02-29", DayKey("2024-02-29").toString())
        // The constructors return null instead of throwing, both for a month without zero padding
        // and for 29 February in a year that is not a leap year.
        assertNull(DayKey("2024-2-1"))
        assertNull(DayKey("2023-02-29"))
        assertEquals("2024-07", MonthKey("2024-07").toString())
        assertNull(MonthKey("2024-13"))
    }

    @Test
    fun trackingAnchorStartsOnTheFirstDecisionsLocalDay() {
        val first = Decision.create(
            "d", Instant.parse("2026-01-03T20:00:00Z"), tokyoMonday, null, null, Money(500), Money(0),
            BaselineSource.USER_ESTIMATE, ActualSource.USER_ENTRY,
        )
        val now = Instant.parse("2026-02-01T00:00:00Z")
        // 20:00 UTC is 05:00 on 4 January in Tokyo, whose midnight is 15:00 UTC the day before.
        assertEquals(Instant.parse("2026-01-03T15:00:00Z"), TrackingAnchor.resolve(null, listOf(first), now, tokyoMonday))
        // When an anchor is already given, it is returned as is and not derived from the
        // decisions.
        assertEquals(now, TrackingAnchor.resolve(now, listOf(first), now, tokyoMonday))
    }
}
