/*
 * Turns snooze presets for an already adopted plan into concrete fire instants, using an injected
 * Instant and the user's zone from UserCalendar, and applies such an instant to a Plan. A snooze
 * goes from offered, which filters presets by the current local hour, to checkInAt on the chosen
 * preset, to Plan.snoozed, which moves the check-in and pushes expiry out if needed. The
 * tomorrow-morning preset reuses CheckInTiming's calculation so both flows agree.
 */
package com.telvovia.domain

import java.time.Instant
import java.time.LocalTime
import java.util.concurrent.TimeUnit

/**
 * Snooze-the-already-adopted-plan presets, kept distinct from [CheckInTiming]
 * because the semantics differ: snooze *postpones* an adopted plan rather than scheduling a fresh
 * one. The concrete fire instant is resolved here against the injected wall clock and
 * the user's calendar.
 *
 * @property rawValue the stable storage key.
 */
enum class CheckInSnooze(val rawValue: String) {
    /**
     * rawValue strings are the persisted keys that fromRawValue matches; changing one makes
     * previously stored values resolve to null.
     */
    IN_FIFTEEN_MINUTES("inFifteenMinutes"),
    IN_ONE_HOUR("inOneHour"),
    THIS_EVENING("thisEvening"),
    TOMORROW_MORNING("tomorrowMorning");

    /** The instant this snooze fires its check-in, measured from [now]. */
    fun checkInAt(
        now: Instant,
        userCalendar: UserCalendar,
    ): Instant =
        when (this) {
            IN_FIFTEEN_MINUTES -> now.plusSeconds(TimeUnit.MINUTES.toSeconds(15))
            IN_ONE_HOUR -> now.plusSeconds(TimeUnit.HOURS.toSeconds(1))
            // Same local date at 18:00 in the user's zone; for example, 14:20 local gives 18:00
            // today.
            THIS_EVENING ->
                now.atZone(userCalendar.zoneId).with(LocalTime.of(EVENING_HOUR, 0)).toInstant()
            // Only the check-in of CheckInTiming.TOMORROW_MORNING is kept, so a snooze and a fresh
            // schedule land on the same next-day 9:00 local; for example, 23:30 Monday gives
            // Tuesday 09:00.
            TOMORROW_MORNING ->
                Instant.ofEpochMilli(CheckInTiming.TOMORROW_MORNING.window(now, userCalendar).checkInAtMillis)
        }

    companion object {
        /** Hour-of-day (local) "this evening" lands on. */
        private const val EVENING_HOUR = 18

        /**
         * Hour-of-day (local) at/after which "this evening" is no longer offered — after it, the
         * meaningful choices are the near-term and tomorrow presets.
         */
        private const val LAST_HOUR_TO_OFFER_EVENING = 17

        /** The [CheckInSnooze] matching a stored [rawValue], or `null` if unknown. */
        fun fromRawValue(rawValue: String): CheckInSnooze? = entries.firstOrNull { it.rawValue == rawValue }

        /**
         * The snooze presets to offer at [now] (local-time aware). The near-term
         * and tomorrow presets are always offered; "this evening" is omitted once it is already this
         * late (see [LAST_HOUR_TO_OFFER_EVENING]). Pure and clock-injected like [checkInAt], so it is
         * deterministic under test and timezone-safe.
         */
        fun offered(
            now: Instant,
            userCalendar: UserCalendar,
        ): List<CheckInSnooze> {
            val hour = now.atZone(userCalendar.zoneId).hour
            // For example, 16:59 local gives hour 16, so all four presets are offered; at 17:00
            // THIS_EVENING is dropped, leaving three in declaration order.
            return entries.filter { it != THIS_EVENING || hour < LAST_HOUR_TO_OFFER_EVENING }
        }
    }
}

/**
 * Returns this plan re-scheduled to a snoozed [checkInAt]. The same expiry propagation as
 * [CheckInTiming.window]: a snooze never silently expires the plan before its new check-in, so the
 * expiry is pushed out to at least one day past it. Pure and clock-free — [checkInAt] is resolved by
 * [CheckInSnooze].
 */
fun Plan.snoozed(checkInAt: Instant): Plan {
    val checkInMillis = checkInAt.toEpochMilli()
    // Expiry never moves earlier: a check-in at T with an old expiry of T+12h gets expiry T+24h,
    // while an old expiry of T+3d is kept.
    return copy(
        checkInAtMillis = checkInMillis,
        expiresAtMillis = maxOf(expiresAtMillis, checkInMillis + TimeUnit.DAYS.toMillis(1)),
    )
}
