package com.telvovia.domain

import java.time.LocalDate
import java.time.YearMonth

/**
 * A local calendar day as "yyyy-MM-dd". Keys compare as strings, which is chronological for
 * four-digit years. `DayKey(text)` returns null for text that is not such a date; [trusted] wraps
 * text the caller built itself.
 *
 * @property value the "yyyy-MM-dd" text; [toString] returns it unchanged.
 */
@JvmInline
value class DayKey private constructor(val value: String) : Comparable<DayKey> {
    override fun compareTo(other: DayKey): Int = value.compareTo(other.value)

    override fun toString(): String = value

    companion object {
        /** The key for [value], or null when it is not a valid "yyyy-MM-dd" date. */
        operator fun invoke(value: String): DayKey? = parse(value)?.let { trusted(value) }

        /** Wraps [value] without checking it, for text already formatted from a [LocalDate]. */
        fun trusted(value: String): DayKey = DayKey(value)

        /** The date [value] names, or null when it is malformed ("2024-2-1", "2024-02-30"). */
        fun parse(value: String): LocalDate? = runCatching { LocalDate.parse(value) }.getOrNull()
    }
}

/**
 * A week of a week-based year, numbered as ISO 8601 does (a week belongs to the year holding at
 * least four of its days) but starting on [firstWeekday]. Keys made with different first weekdays
 * are different keys.
 *
 * @property year the week-based year, which near 1 January can differ from the calendar year.
 * @property week the week number in [year], from 1.
 * @property firstWeekday the [Weekday.rawValue] the week starts on.
 */
data class WeekKey(val year: Int, val week: Int, val firstWeekday: Int) : Comparable<WeekKey> {
    override fun compareTo(other: WeekKey): Int =
        compareValuesBy(this, other, { it.year }, { it.week }, { it.firstWeekday })
}

/**
 * A calendar month as "yyyy-MM". `MonthKey(text)` returns null for text that is not such a month.
 *
 * @property value the "yyyy-MM" text; [toString] returns it unchanged.
 */
@JvmInline
value class MonthKey private constructor(val value: String) {
    override fun toString(): String = value

    companion object {
        /** The key for [value], or null when it is not a valid "yyyy-MM" month. */
        operator fun invoke(value: String): MonthKey? =
            runCatching { YearMonth.parse(value) }.getOrNull()?.let { MonthKey(value) }
    }
}
