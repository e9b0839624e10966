/*
 * Turns a next-check-in preset into a Window of check-in and expiry epoch millis, computed only
 * from an injected Instant, the user's zone and an optional pick. window applies one rule per
 * preset: a fixed offset from now, 9:00 local on the next day, or a user pick that falls back to
 * defaultPick and is then raised by clampedPick to at least five minutes ahead. Each branch sets
 * expiry a fixed span after the check-in it chose, so expiry always follows the check-in.
 */
package com.telvovia.domain

import java.time.Instant
import java.time.LocalTime
import java.util.concurrent.TimeUnit

/**
 * The next-window presets: these *schedule* the next check-in.
 *
 * Concrete wall-clock timing (e.g. "tomorrow at 9:00am") is resolved here against the
 * injected wall clock and the user's calendar — see [CheckInTiming.window].
 *
 * @property rawValue the stable storage key.
 */
enum class CheckInTiming(val rawValue: String) {
    /** A few hours from now. */
    LATER_TODAY("laterToday"),

    /** The start of tomorrow's morning. */
    TOMORROW_MORNING("tomorrowMorning"),

    /** A time the user picks. */
    PICK_A_TIME("pickATime"),
    ;

    /**
     * The [Window] this timing resolves to, relative to [now]. The check-in instant depends on the
     * preset; expiry is always at least one day past the check-in so the plan never silently expires
     * before its next check-in fires. Pure and clock-free — [now] is injected.
     *
     * [picked] is the user's chosen instant, consulted only by [PICK_A_TIME]. A null [picked]
     * falls back to the default pick ([defaultPick]).
     */
    fun window(
        now: Instant,
        userCalendar: UserCalendar,
        picked: Instant? = null,
    ): Window =
        when (this) {
            LATER_TODAY -> {
                // Four elapsed hours from now, with expiry 36 hours after that, so expiry lands 40
                // hours after now.
                val checkIn = now.plusSeconds(TimeUnit.HOURS.toSeconds(4))
                Window(
                    checkInAtMillis = checkIn.toEpochMilli(),
                    expiresAtMillis = checkIn.plusSeconds(TimeUnit.HOURS.toSeconds(36)).toEpochMilli(),
                )
            }
            TOMORROW_MORNING -> {
                // Worked on the zoned time, so 9:00 is the user's local wall clock on the next
                // local date whatever the current hour; for example, 08:00 Monday gives Tuesday
                // 09:00, not Monday's.
                val morning =
                    now
                        .atZone(userCalendar.zoneId)
                        .plusDays(1)
                        .with(LocalTime.of(9, 0))
                        .toInstant()
                // Expiry adds seconds to an Instant, so it is 48 elapsed hours after the check-in
                // rather than two calendar days.
                Window(
                    checkInAtMillis = morning.toEpochMilli(),
                    expiresAtMillis = morning.plusSeconds(TimeUnit.DAYS.toSeconds(2)).toEpochMilli(),
                )
            }
            PICK_A_TIME -> {
                // The fallback is three local days ahead at 10:00, and it still goes through the
                // same clamp.
                val rawPick = picked ?: defaultPick(now, userCalendar)
                // Clamping happens before expiry is derived, so expiry is always three days after
                // the instant actually used.
                val checkIn = clampedPick(rawPick, now)
                Window(
                    checkInAtMillis = checkIn.toEpochMilli(),
                    expiresAtMillis = checkIn.plusSeconds(TimeUnit.DAYS.toSeconds(3)).toEpochMilli(),
                )
            }
        }

    /**
     * A resolved check-in instant and its expiry, as epoch millis.
     *
     * @property checkInAtMillis when the next check-in should fire.
     * @property expiresAtMillis when the plan expires if it goes unanswered.
     */
    data class Window(
        val checkInAtMillis: Long,
        val expiresAtMillis: Long,
    )

    companion object {
        /**
         * Minimum offset from now a picked instant is clamped up to: 5 minutes. Keeps the
         * check-in from landing immediately or in the past.
         */
        const val EARLIEST_PICK_SECONDS = 5L * 60L

        /** The [CheckInTiming] matching a stored [rawValue], or `null` if unknown. */
        fun fromRawValue(rawValue: String): CheckInTiming? = entries.firstOrNull { it.rawValue == rawValue }

        /**
         * The default pick used for [PICK_A_TIME]: three days from [now] at 10:00am in
         * [userCalendar]'s zone, anchored to the local day rather than a fixed offset.
         */
        fun defaultPick(
            now: Instant,
            userCalendar: UserCalendar,
        ): Instant =
            now
                .atZone(userCalendar.zoneId)
                .plusDays(3)
                .with(LocalTime.of(10, 0))
                .toInstant()

        /**
         * Clamps [picked] up to `[now] + EARLIEST_PICK_SECONDS` if it's earlier than that, otherwise
         * returns it unchanged.
         */
        fun clampedPick(
            picked: Instant,
            now: Instant,
        ): Instant {
            val earliest = now.plusSeconds(EARLIEST_PICK_SECONDS)
            // isBefore is strict: a pick exactly five minutes ahead is kept as is, while one two
            // minutes in the past becomes now plus five minutes.
            return if (picked.isBefore(earliest)) earliest else picked
        }
    }
}
