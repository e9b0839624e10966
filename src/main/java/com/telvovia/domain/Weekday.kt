package com.telvovia.domain

import java.time.DayOfWeek

/**
 * A day of the week, numbered Sunday = 1 … Saturday = 7 (java.time counts Monday = 1).
 *
 * @property rawValue the stable stored number, also written into [WeekKey.firstWeekday].
 * @property javaDayOfWeek the matching java.time day.
 */
enum class Weekday(val rawValue: Int, val javaDayOfWeek: DayOfWeek) {
    SUNDAY(1, DayOfWeek.SUNDAY),
    MONDAY(2, DayOfWeek.MONDAY),
    TUESDAY(3, DayOfWeek.TUESDAY),
    WEDNESDAY(4, DayOfWeek.WEDNESDAY),
    THURSDAY(5, DayOfWeek.THURSDAY),
    FRIDAY(6, DayOfWeek.FRIDAY),
    SATURDAY(7, DayOfWeek.SATURDAY);

    companion object {
        /** The [Weekday] numbered [rawValue], or `null` outside 1..7. */
        fun fromRawValue(rawValue: Int): Weekday? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
