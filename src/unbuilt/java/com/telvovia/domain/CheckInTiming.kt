package com.telvovia.domain

import java.time.Instant
import java.time.LocalTime

/**
 * Picks a wait-checkpoint's check-in and expiry times.
 *
 * Times are derived from the given [Instant] rather than from stored state.
 */
enum class CheckInTiming(val rawValue: String) {
    LATER_TODAY("laterToday"),
    TOMORROW_MORNING("tomorrowMorning"),
    IN_THREE_DAYS("inThreeDays");

    /**
     * TOMORROW_MORNING uses the user's zone and always moves a day ahead, so from 00:30 local the
     * check-in is 09:00 the next day. The other two are fixed durations: LATER_TODAY from 10:00
     * checks in at 14:00 and expires at 02:00 two days later.
     */
    fun window(now: Instant, userCalendar: UserCalendar): Window = when (this) {
        // Now + 4 hours; expires 36 hours after the check-in.
        LATER_TODAY -> now.plusSeconds(4L * 3_600L).let { checkIn ->
            Window(checkIn.toEpochMilli(), checkIn.plusSeconds(36L * 3_600L).toEpochMilli())
        }

        // Next calendar day at 09:00 local; expires 48 hours later.
        TOMORROW_MORNING -> now.atZone(userCalendar.zoneId).plusDays(1).with(LocalTime.of(9, 0))
            .toInstant().let { checkIn ->
                Window(checkIn.toEpochMilli(), checkIn.plusSeconds(48L * 3_600L).toEpochMilli())
            }

        // Three days after now; expires after another three days.
        IN_THREE_DAYS -> now.plusSeconds(3L * 86_400L).let { checkIn ->
            Window(checkIn.toEpochMilli(), checkIn.plusSeconds(3L * 86_400L).toEpochMilli())
        }
    }

    data class Window(val checkInAtMillis: Long, val expiresAtMillis: Long)

    companion object {
        /**
         * Matching is exact and case-sensitive, so any other string, including a renamed rawValue,
         * gives null.
         */
        fun fromRawValue(rawValue: String): CheckInTiming? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
