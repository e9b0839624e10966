package com.telvovia.domain

import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * A 52-week savings plan: week n sets aside n steps (or 53 − n steps when starting big), so a
 * year of a 1.00 step totals 1 378.00 either way.
 */
data class WeeklyPlan(
    val stepCents: Money,
    val order: Order,
    /** When the plan began; week 1 is the seven days from this instant's day. */
    val startedAt: Instant,
) {
    /** Which end of the year carries the big weeks. */
    enum class Order(val rawValue: String) {
        START_SMALL("startSmall"), START_BIG("startBig");

        companion object {
            /** Null for an unknown raw value. */
            fun fromRawValue(rawValue: String): Order? = entries.firstOrNull { it.rawValue == rawValue }
        }
    }

    /** How the saved amount compares with what the plan has asked for so far. */
    enum class Standing { AHEAD, ON_PLAN, NOT_YET }

    /** Where the plan is today: its week, that week's amount, the amount planned up to now. */
    data class Progress(val week: Int, val weekCents: Money, val plannedCents: Money, val standing: Standing)

    /** The whole year's total: the step times 1 + 2 + … + 52. */
    val totalCents: Money get() = Money(stepCents.cents * (WEEKS * (WEEKS + 1) / 2))

    /** The amount set for [week] (1…52). */
    fun amountForWeek(week: Int): Money =
        Money(stepCents.cents * if (order == Order.START_SMALL) week else WEEKS + 1 - week)

    /**
     * The plan at [now] in the user's calendar: weeks count whole days from the start day, from 1
     * and held at 52 once the year is over. The planned amount covers weeks 1 up to this one.
     */
    fun progress(allocatedCents: Money, now: Instant, calendar: UserCalendar): Progress {
        val days = ChronoUnit.DAYS.between(
            startedAt.atZone(calendar.zoneId).toLocalDate(),
            now.atZone(calendar.zoneId).toLocalDate(),
        )
        val week = (days / 7 + 1).coerceIn(1L, WEEKS.toLong()).toInt()
        val planned = Money.sum((1..week).map { amountForWeek(it) })
        val standing = when {
            allocatedCents > planned -> Standing.AHEAD
            allocatedCents == planned -> Standing.ON_PLAN
            else -> Standing.NOT_YET
        }
        return Progress(week, amountForWeek(week), planned, standing)
    }

    companion object {
        private const val WEEKS = 52

        /**
         * The step amounts the editor offers: 1, 2 and 5 in the currency's major unit, or 100,
         * 200 and 500 for a currency without minor units, whose single unit is too small a step.
         */
        fun presetSteps(minorUnitDigits: Int, currencyCode: String): List<Money> {
            val major = (1..minorUnitDigits).fold(1L) { unit, _ -> unit * 10 }
            val scale = if (minorUnitDigits == 0) 100L else major
            return listOf(1L, 2L, 5L).map { Money(it * scale) }
        }
    }
}
