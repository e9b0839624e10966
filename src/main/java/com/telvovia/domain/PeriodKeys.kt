package com.telvovia.domain

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields

/**
 * Day, week and month keys for an instant, read on the local date in the user's zone, and the
 * day arithmetic built on them. The same instant can fall on different days (and so weeks) in
 * different zones.
 */
object PeriodKeys {
    fun dayKey(at: Instant, calendar: UserCalendar): DayKey = key(localDate(at, calendar))

    /** The week holding the local date of [at], with the calendar's first weekday. */
    fun weekKey(at: Instant, calendar: UserCalendar): WeekKey {
        // Minimal days 4 is the ISO rule: 1 January's week belongs to the new year only when at
        // least four of its days do.
        val fields = WeekFields.of(calendar.weekday.javaDayOfWeek, 4)
        val date = localDate(at, calendar)
        return WeekKey(
            year = date.get(fields.weekBasedYear()),
            week = date.get(fields.weekOfWeekBasedYear()),
            firstWeekday = calendar.weekday.rawValue,
        )
    }

    fun monthKey(at: Instant, calendar: UserCalendar): MonthKey =
        MonthKey(YearMonth.from(localDate(at, calendar)).toString())!!

    /** The instant of [hour]:[minute] local time on [day] in the calendar's zone. */
    fun instant(day: DayKey, hour: Int, minute: Int, calendar: UserCalendar): Instant =
        date(day).atTime(hour, minute).atZone(calendar.zoneId).toInstant()

    /** The first day of the week holding [day], on or before it. */
    fun startOfWeek(day: DayKey, calendar: UserCalendar): DayKey =
        key(date(day).with(TemporalAdjusters.previousOrSame(calendar.weekday.javaDayOfWeek)))

    /** [day] moved by [days] (negative moves back). */
    fun addingDays(days: Int, day: DayKey): DayKey = key(date(day).plusDays(days.toLong()))

    /** [day]'s weekday as a [Weekday.rawValue]: Sunday 1 … Saturday 7. */
    fun weekdayNumber(day: DayKey): Int = date(day).dayOfWeek.value % 7 + 1

    private fun localDate(at: Instant, calendar: UserCalendar): LocalDate = at.atZone(calendar.zoneId).toLocalDate()

    private fun date(day: DayKey): LocalDate = LocalDate.parse(day.value)

    private fun key(date: LocalDate): DayKey = DayKey.trusted(date.toString())
}
