/*
 * Builds localized, plain-language descriptions of a Recurrence for Compose UI text. The three
 * entry points, long, detail and short, each call cadence. Cadence picks a string resource by
 * frequency, by whether the interval is 1, and by standalone wording. It fills that resource with
 * plural interval counts, weekday lists, month days or anniversaries. Start, time and date turn
 * the stored start date and minutes into formatted text. Every helper reads the JVM default locale
 * at call time. The composable members resolve resources through stringResource, so they must run
 * inside a composition.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.runtime.Composable
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.recurring_plan_period_days
import com.telvovia.desktop.generated.resources.recurring_plan_period_months
import com.telvovia.desktop.generated.resources.recurring_plan_period_weeks
import com.telvovia.desktop.generated.resources.recurring_plan_period_years
import com.telvovia.desktop.generated.resources.repeat_daily
import com.telvovia.desktop.generated.resources.repeat_date_ordinal
import com.telvovia.desktop.generated.resources.repeat_every_count
import com.telvovia.desktop.generated.resources.repeat_every_count_on
import com.telvovia.desktop.generated.resources.repeat_every_day
import com.telvovia.desktop.generated.resources.repeat_every_month_on
import com.telvovia.desktop.generated.resources.repeat_every_week_on
import com.telvovia.desktop.generated.resources.repeat_every_weekday
import com.telvovia.desktop.generated.resources.repeat_every_weekend
import com.telvovia.desktop.generated.resources.repeat_every_year_on
import com.telvovia.desktop.generated.resources.repeat_first_weekday
import com.telvovia.desktop.generated.resources.repeat_fourth_weekday
import com.telvovia.desktop.generated.resources.repeat_join_more
import com.telvovia.desktop.generated.resources.repeat_join_pair
import com.telvovia.desktop.generated.resources.repeat_last_weekday
import com.telvovia.desktop.generated.resources.repeat_second_weekday
import com.telvovia.desktop.generated.resources.repeat_short_every_count
import com.telvovia.desktop.generated.resources.repeat_short_every_count_on
import com.telvovia.desktop.generated.resources.repeat_short_monthly_on
import com.telvovia.desktop.generated.resources.repeat_short_weekly_on
import com.telvovia.desktop.generated.resources.repeat_short_yearly_on
import com.telvovia.desktop.generated.resources.repeat_summary_detail
import com.telvovia.desktop.generated.resources.repeat_summary_end
import com.telvovia.desktop.generated.resources.repeat_summary_long
import com.telvovia.desktop.generated.resources.repeat_summary_short
import com.telvovia.desktop.generated.resources.repeat_third_weekday
import com.telvovia.desktop.generated.resources.repeat_weekdays
import com.telvovia.desktop.generated.resources.repeat_weekends
import com.telvovia.desktop.support.shortMonthDay
import com.telvovia.domain.Recurrence
import com.telvovia.domain.RecurrenceEnd
import com.telvovia.domain.RecurrenceFrequency
import com.telvovia.domain.RecurrenceMonthlyMode
import java.text.NumberFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.WeekFields
import java.util.Locale
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Plain-language, localized words for a [Recurrence].
 */
internal object RecurrenceWords {
    /**
     * The getter calls Locale.getDefault() on every access, so no locale is stored and each
     * formatting call sees the current default.
     */
    private val locale: Locale get() = Locale.getDefault()

    /** English ordinal suffix; 11–13 take "th". */
    fun ordinalSuffix(day: Int): String = when {
        // This check comes before the last-digit rules so that 11, 12, 13 and 111 get "th". For
        // example, 112 % 100 = 12 gives "th", while 22 % 100 = 22 falls through and 22 % 10 = 2
        // gives "nd".
        day % 100 in 11..13 -> "th"
        day % 10 == 1 -> "st"
        day % 10 == 2 -> "nd"
        day % 10 == 3 -> "rd"
        else -> "th"
    }

    /** A day-of-month as a localized number; only English gets an ordinal suffix ("29th"). */
    @Composable
    fun ordinalDay(day: Int): String {
        // The number is formatted with the locale's digits and grouping before any suffix is
        // added.
        val n = NumberFormat.getIntegerInstance(locale).format(day)
        // Only the language code is tested, so every English region gets the suffix, for example
        // 29 becomes "29th". The suffix is computed from the raw Int, not from the formatted text.
        val numberWithSuffix = if (locale.language == "en") n + ordinalSuffix(day) else n
        // The number text, with or without its suffix, is the argument of the repeat_date_ordinal
        // resource.
        return stringResource(Res.string.repeat_date_ordinal, numberWithSuffix)
    }

    /** "Monday", "Wednesday" … — names come from the JRE, so they follow the locale.
     * [weekday] runs 1 = Sunday … 7 = Saturday. */
    private fun weekdayName(weekday: Int, style: TextStyle): String {
        // Converts the Sunday-first 1..7 scale to java.time's Monday = 1 … Sunday = 7. So 1
        // (Sunday) maps to 7, 2 (Monday) maps to 1 and 7 (Saturday) maps to 6. A value outside
        // 1..7 makes DayOfWeek.of throw.
        val dow = DayOfWeek.of(if (weekday == 1) 7 else weekday - 1)
        return dow.getDisplayName(style, locale)
    }

    /** "the first Monday" … "the last Friday". */
    @Composable
    fun nthWeekday(n: Int, weekday: Int): String {
        // Only n from 1 to 4 gets a counted ordinal; every other value, including 0, 5 or negative
        // numbers, reads as "last".
        val res = when (n) {
            1 -> Res.string.repeat_first_weekday
            2 -> Res.string.repeat_second_weekday
            3 -> Res.string.repeat_third_weekday
            4 -> Res.string.repeat_fourth_weekday
            else -> Res.string.repeat_last_weekday
        }
        return stringResource(res, weekdayName(weekday, TextStyle.FULL))
    }

    /** The week's day order starting at the locale's first day of the week. */
    fun weekdayOrder(): List<Int> {
        // The value built here is used below as a day number on the same Sunday-first 1..7 scale
        // as weekdayName.
        val first = WeekFields.of(locale).firstDayOfWeek.sundayFirst()
        // Rotates 1..7 to begin at first and wraps after 7. With first = 2 this gives [2, 3, 4, 5,
        // 6, 7, 1]; with first = 1 it gives [1 … 7].
        return (0 until 7).map { (first - 1 + it) % 7 + 1 }
    }

    /** The given days as short names in the locale's week order, joined into a localized list. */
    @Composable
    private fun weekdayList(days: List<Int>): String {
        // Filtering the ordered week, rather than mapping the input, puts the days in locale
        // order. It also drops duplicates and values outside 1..7, so [6, 2, 2] in a Monday-first
        // locale becomes Mon, Fri.
        val names = weekdayOrder().filter { it in days }.map { weekdayName(it, TextStyle.SHORT) }
        return when (names.size) {
            // An empty day list yields an empty string, which still goes into the caller's
            // sentence.
            0 -> ""
            1 -> names[0]
            2 -> stringResource(Res.string.repeat_join_pair, names[0], names[1])
            else -> {
                // Separator between all but the last two days: Arabic and ideographic commas,
                // everything else ", ".
                val comma = when (locale.language) {
                    "ar" -> "،" + " "
                    "ja" -> "、"
                    "zh" -> "、"
                    else -> ", "
                }
                // The last name is passed apart from the rest so the resource supplies the final
                // joiner. With Mon, Wed, Fri, the arguments are "Mon, Wed" and "Fri".
                stringResource(Res.string.repeat_join_more, names.dropLast(1).joinToString(comma), names.last())
            }
        }
    }

    /** The day a monthly item recurs on; without a monthly mode, the start date's day of month. */
    @Composable
    private fun monthDay(r: Recurrence): String = when (val m = r.monthlyMode ?: RecurrenceMonthlyMode.DayOfMonth(r.startDate.value.takeLast(2).toIntOrNull() ?: 1)) {
        is RecurrenceMonthlyMode.DayOfMonth -> ordinalDay(m.day)
        is RecurrenceMonthlyMode.NthWeekday -> nthWeekday(m.n, m.weekday)
    }

    /**
     * Joins the ISO start date with minutes after midnight, so 570 becomes 9:30. A malformed date
     * makes LocalDate.parse throw, and minutes of 1440 or more make atTime throw.
     */
    fun start(r: Recurrence): LocalDateTime =
        LocalDate.parse(r.startDate.value).atTime(r.timeOfDayMinutes / 60, r.timeOfDayMinutes % 60)

    /** Time-of-day in the locale's short clock style. */
    private fun time(r: Recurrence): String =
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).withDecimalStyle(DecimalStyle.of(locale)).format(start(r))

    /** Calendar date: a compact `MMM d, yyyy` / `MMM d` pattern for every English locale, the locale's
     * MEDIUM date style otherwise. */
    private fun date(d: LocalDate, includeYear: Boolean): String {
        // Only the language is tested, so all English regions share this fixed pattern instead of
        // their own MEDIUM style.
        if (locale.language == "en")
            // The pattern gives an abbreviated month and an unpadded day, plus a four-digit year
            // only when includeYear is true.
            return DateTimeFormatter.ofPattern(if (includeYear) "MMM d, yyyy" else "MMM d", locale).format(d)
        // withDecimalStyle makes the digits follow the locale, as in time().
        val style = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).withDecimalStyle(DecimalStyle.of(locale))
        return style.format(d)
    }

    /** The month+day a yearly item recurs on. */
    private fun anniversary(d: LocalDate): String = shortMonthDay(d, locale)

    /**
     * Chooses the plural resource for the frequency.
     */
    @Composable
    fun interval(frequency: RecurrenceFrequency, count: Int): String {
        val plural = when (frequency) {
            RecurrenceFrequency.DAILY -> Res.plurals.recurring_plan_period_days
            RecurrenceFrequency.WEEKLY -> Res.plurals.recurring_plan_period_weeks
            RecurrenceFrequency.MONTHLY -> Res.plurals.recurring_plan_period_months
            RecurrenceFrequency.YEARLY -> Res.plurals.recurring_plan_period_years
        }
        // count serves both as the plural selector and as the format argument, so WEEKLY with 3
        // uses the "weeks" plural form with 3 filled in.
        return pluralStringResource(plural, count, count)
    }

    @Composable
    private fun cadence(r: Recurrence, standalone: Boolean): String {
        // An interval of exactly 1 selects the uncounted wording; any other value, including 0,
        // takes the counted form.
        val one = r.interval == 1
        val weekdays = r.weekdays
        // standalone = true selects the short resources used by short(); false selects the
        // in-sentence forms used by long() and detail().
        val everyCountOn = if (standalone) Res.string.repeat_short_every_count_on else Res.string.repeat_every_count_on
        return when (r.frequency) {
            RecurrenceFrequency.DAILY -> when {
                one -> stringResource(if (standalone) Res.string.repeat_daily else Res.string.repeat_every_day)
                else -> stringResource(if (standalone) Res.string.repeat_short_every_count else Res.string.repeat_every_count, interval(r.frequency, r.interval))
            }
            RecurrenceFrequency.WEEKLY -> when {
                // These presets use list equality and apply only when the interval is 1. So [2, 3,
                // 4, 5, 6] matches, but a reordered list or one with a duplicate falls through to
                // the named-day wording.
                one && weekdays == listOf(2, 3, 4, 5, 6) -> stringResource(if (standalone) Res.string.repeat_weekdays else Res.string.repeat_every_weekday)
                one && weekdays == listOf(1, 7) -> stringResource(if (standalone) Res.string.repeat_weekends else Res.string.repeat_every_weekend)
                one -> stringResource(if (standalone) Res.string.repeat_short_weekly_on else Res.string.repeat_every_week_on, weekdayList(weekdays))
                else -> stringResource(everyCountOn, interval(r.frequency, r.interval), weekdayList(weekdays))
            }
            RecurrenceFrequency.MONTHLY -> when {
                // monthDay falls back to the last two characters of the start date as the day of
                // month, or 1 if they are not a number.
                one -> stringResource(if (standalone) Res.string.repeat_short_monthly_on else Res.string.repeat_every_month_on, monthDay(r))
                else -> stringResource(everyCountOn, interval(r.frequency, r.interval), monthDay(r))
            }
            // A yearly item recurs on the month and day of its start date.
            RecurrenceFrequency.YEARLY -> {
                // The yearly day always comes from the start date; monthlyMode and weekdays are
                // ignored here.
                val d = start(r).toLocalDate()
                val on = anniversary(d)
                when {
                    one -> stringResource(if (standalone) Res.string.repeat_short_yearly_on else Res.string.repeat_every_year_on, on)
                    else -> stringResource(everyCountOn, interval(r.frequency, r.interval), on)
                }
            }
        }
    }

    /** What recurs, from which date and at what time, plus the end date when it ends on a date. */
    @Composable
    fun long(r: Recurrence): String {
        // Uses the in-sentence cadence wording, and shows the start date without its year.
        val what = cadence(r, standalone = false)
        val first = start(r).toLocalDate()
        val starts = date(first, false)
        val at = time(r)
        // Only an OnDate end adds a stop date; any other end kind yields the same text as no end
        // at all.
        val end = r.end as? RecurrenceEnd.OnDate
        return if (end == null) {
            stringResource(Res.string.repeat_summary_long, what, starts, at)
        } else {
            // The end date is parsed as an ISO date and shown with its year, unlike the start
            // date.
            val stops = date(LocalDate.parse(end.date.value), true)
            stringResource(Res.string.repeat_summary_end, what, starts, at, stops)
        }
    }

    /** One line: what recurs and at what time, with no start or end date. */
    @Composable
    fun detail(r: Recurrence): String = stringResource(
        Res.string.repeat_summary_detail,
        cadence(r, false),
        time(r),
    )

    /** The compact form: the short cadence wording and the time, with no dates. */
    @Composable
    fun short(r: Recurrence): String = stringResource(
        Res.string.repeat_summary_short,
        cadence(r, true),
        time(r),
    )
}
