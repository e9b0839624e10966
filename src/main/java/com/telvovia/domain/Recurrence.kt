/*
 * Models a repeating schedule (daily, weekly, monthly or yearly, every `interval` units) anchored
 * on a start day and a time of day, optionally ending on a date. Instances come only from
 * `create`, which validates ranges and normalises weekdays and monthly mode; `make` maps presets
 * onto it, and `fromWire` parses a map and then goes through it too. The occurrence queries walk
 * epoch days one at a time and test each with `matches`, which uses `monthlyTargetDay` for monthly
 * rules. `toWire` serialises the rule and also defines equality, hashing and `toString`.
 */
package com.telvovia.domain

import java.time.LocalDate

/**
 * The constructor is private, so `weekdays` is always sorted and distinct and non-empty only for
 * WEEKLY rules, and `monthlyMode` is non-null only for MONTHLY rules.
 */
class Recurrence private constructor(
    val frequency: RecurrenceFrequency,
    val interval: Int,
    val weekdays: List<Int>,
    val monthlyMode: RecurrenceMonthlyMode?,
    val startDate: DayKey,
    val timeOfDayMinutes: Int,
    val end: RecurrenceEnd
) {
    /**
     * Reverses `make` by classifying the fields. For example, WEEKLY with interval 2, weekdays [4]
     * and a Wednesday start (sundayFirst 4) gives EVERY_TWO_WEEKS. Any other weekly interval-1 set
     * gives WEEKLY, so a CUSTOM rule built by `make` reads back as WEEKLY.
     */
    val preset: RecurrencePreset
        get() {
            val start = start()
            // The monthly presets apply only when the mode repeats on the start date's own day of
            // month.
            val dayOfStart = monthlyMode == RecurrenceMonthlyMode.DayOfMonth(start.dayOfMonth)
            return when (frequency to interval) {
                RecurrenceFrequency.DAILY to 1 -> RecurrencePreset.DAILY
                RecurrenceFrequency.WEEKLY to 1 -> when {
                    // The list comparisons rely on `create` having sorted and deduplicated the
                    // weekdays, so the input order does not matter.
                    weekdays == listOf(2, 3, 4, 5, 6) -> RecurrencePreset.WEEKDAYS
                    weekdays == listOf(1, 7) -> RecurrencePreset.WEEKENDS
                    else -> RecurrencePreset.WEEKLY
                }
                RecurrenceFrequency.WEEKLY to 2 -> if (weekdays == listOf(start.sundayFirst()))
                    RecurrencePreset.EVERY_TWO_WEEKS else RecurrencePreset.CUSTOM
                RecurrenceFrequency.MONTHLY to 1 -> if (dayOfStart) RecurrencePreset.MONTHLY else RecurrencePreset.CUSTOM
                RecurrenceFrequency.MONTHLY to 3 -> if (dayOfStart) RecurrencePreset.EVERY_THREE_MONTHS else RecurrencePreset.CUSTOM
                RecurrenceFrequency.MONTHLY to 6 -> if (dayOfStart) RecurrencePreset.EVERY_SIX_MONTHS else RecurrencePreset.CUSTOM
                RecurrenceFrequency.YEARLY to 1 -> RecurrencePreset.YEARLY
                else -> RecurrencePreset.CUSTOM
            }
        }

    /**
     * Returns matching moments in ascending day order from the later of `from` and the start to
     * the earlier of `through` and the end date, both ends inclusive. It stops once `limit`
     * moments are collected. The cost grows with the number of days scanned, not with the number
     * of matches.
     */
    fun occurrences(from: DayKey, through: DayKey, limit: Int): List<RecurrenceMoment> {
        if (limit <= 0) return emptyList()
        val last = minOf(
            parseDate(through).toEpochDay(),
            (end as? RecurrenceEnd.OnDate)?.let { parseDate(it.date).toEpochDay() } ?: Long.MAX_VALUE
        )
        // Days before the start are skipped; `matches` would reject them anyway.
        var day = maxOf(parseDate(from).toEpochDay(), start().toEpochDay())
        val out = mutableListOf<RecurrenceMoment>()
        while (day <= last && out.size < limit) {
            if (matches(day)) out.add(moment(day))
            day += 1
        }
        return out
    }

    /**
     * Scanning begins on `after`'s own day, so a moment on that same day that compares greater
     * than `after` is still returned. The window is 366 × (interval + 1) + 31 days; with interval
     * 1 that is 763 days. Returns null when nothing matches within the window or before the end
     * date.
     */
    fun nextOccurrence(after: RecurrenceMoment): RecurrenceMoment? {
        var day = maxOf(parseDate(after.day).toEpochDay(), start().toEpochDay())
        // Scan at most (interval + 1) years plus a month ahead.
        var lastDay = day + 366L * (interval + 1) + 31
        (end as? RecurrenceEnd.OnDate)?.let { lastDay = minOf(lastDay, parseDate(it.date).toEpochDay()) }
        while (day <= lastDay) {
            if (matches(day)) {
                val m = moment(day)
                if (m > after) return m
            }
            day += 1
        }
        return null
    }

    /**
     * Walks backward from `at`'s day, clamped to the end date, down to the later of `floorDay` and
     * the start. It returns the first matching moment that is not after `at`, or null if there is
     * none.
     */
    internal fun latestOccurrence(at: RecurrenceMoment, floorDay: Long): RecurrenceMoment? {
        var day = parseDate(at.day).toEpochDay()
        (end as? RecurrenceEnd.OnDate)?.let { day = minOf(day, parseDate(it.date).toEpochDay()) }
        val floor = maxOf(floorDay, start().toEpochDay())
        while (day >= floor) {
            if (matches(day)) {
                val m = moment(day)
                if (m <= at) return m
            }
            day -= 1
        }
        return null
    }

    /**
     * `LocalDate.toString` yields ISO yyyy-MM-dd for ordinary years, which is the form passed to
     * `DayKey.trusted`.
     */
    private fun moment(epochDay: Long) = RecurrenceMoment(
        DayKey.trusted(LocalDate.ofEpochDay(epochDay).toString()), timeOfDayMinutes
    )

    /**
     * The start is re-parsed on every call, and `matches` calls this once per scanned day.
     */
    private fun start() = parseDate(startDate)

    // 1970-01-01 backstops a day that fails to parse.
    private fun parseDate(key: DayKey): LocalDate = DayKey.parse(key.value) ?: LocalDate.of(1970, 1, 1)

    // Sunday 1 ... Saturday 7
    private fun LocalDate.sundayFirst(): Int = dayOfWeek.value % 7 + 1

    /**
     * For a start on epoch day 100 with DAILY interval 3, day 103 matches and day 104 does not.
     */
    private fun matches(epochDay: Long): Boolean {
        val start = start()
        val startDay = start.toEpochDay()
        if (epochDay < startDay) return false
        val d = LocalDate.ofEpochDay(epochDay)
        return when (frequency) {
            RecurrenceFrequency.DAILY -> (epochDay - startDay) % interval == 0L
            RecurrenceFrequency.WEEKLY -> {
                if (d.sundayFirst() !in weekdays) {
                    false
                } else {
                    // Weeks are anchored to the Sunday-first week holding the start date.
                    val weekStart = startDay - (start.sundayFirst() - 1)
                    (epochDay - weekStart) / 7 % interval == 0L
                }
            }
            RecurrenceFrequency.MONTHLY -> {
                // `months` is never negative because earlier days were rejected above. For a start
                // of 2024-01-31 with interval 3, 2024-04-30 gives months = 3 and target min(31,
                // 30) = 30, so it matches.
                val months = (d.year - start.year) * 12 + d.monthValue - start.monthValue
                months % interval == 0 && d.dayOfMonth == monthlyTargetDay(d.year, d.monthValue, start)
            }
            RecurrenceFrequency.YEARLY -> (d.year - start.year) % interval == 0 &&
                d.monthValue == start.monthValue &&
                // A start on Feb 29 keeps recurring on the 28th in common years.
                d.dayOfMonth == minOf(start.dayOfMonth, d.lengthOfMonth())
        }
    }

    /**
     * Falls back to the start's day of month when no mode is set. A day-of-month mode is clamped
     * to the month's length.
     */
    private fun monthlyTargetDay(year: Int, month: Int, start: LocalDate): Int {
        val dim = LocalDate.of(year, month, 1).lengthOfMonth()
        return when (val mode = monthlyMode ?: RecurrenceMonthlyMode.DayOfMonth(start.dayOfMonth)) {
            is RecurrenceMonthlyMode.DayOfMonth -> minOf(mode.day, dim)
            is RecurrenceMonthlyMode.NthWeekday -> {
                val first = LocalDate.of(year, month, 1)
                // Gives the first date in the month that falls on the wanted weekday. For a month
                // starting on Wednesday (4) and a target of Monday (2), (2 − 4 + 7) % 7 = 5, so
                // the first Monday is the 6th.
                val firstDay = 1 + (mode.weekday - first.sundayFirst() + 7) % 7
                // n = −1 means the last such weekday: 6 steps to 13, 20 and 27 and stops there
                // because 34 exceeds the month. For n in 1..4 the result is at most 7 + 21 = 28,
                // which always fits in the month.
                if (mode.n == -1) {
                    var day = firstDay
                    while (day + 7 <= dim) day += 7
                    day
                } else {
                    firstDay + 7 * (mode.n - 1)
                }
            }
        }
    }

    /**
     * Two rules are equal exactly when their wire maps are equal. `hashCode` uses the same map, so
     * the two stay consistent.
     */
    override fun equals(other: Any?) = other is Recurrence && toWire() == other.toWire()
    override fun hashCode() = toWire().hashCode()
    override fun toString() = "Recurrence(${toWire()})"

    /**
     * Weekdays are written only for WEEKLY rules, and the monthly mode is omitted when null. Both
     * match the normalisation done in `create`.
     */
    fun toWire(): Map<String, Any> = buildMap {
        put("frequency", frequency.wireName)
        put("interval", interval)
        if (frequency == RecurrenceFrequency.WEEKLY) put("weekdays", weekdays)
        when (val m = monthlyMode) {
            is RecurrenceMonthlyMode.DayOfMonth ->
                put("monthlyMode", mapOf("kind" to "dayOfMonth", "day" to m.day))
            is RecurrenceMonthlyMode.NthWeekday ->
                put("monthlyMode", mapOf("kind" to "nthWeekday", "n" to m.n, "weekday" to m.weekday))
            null -> {}
        }
        put("startDate", startDate.value)
        put("timeOfDayMinutes", timeOfDayMinutes)
        put("end", when (val e = end) {
            RecurrenceEnd.Never -> mapOf("kind" to "never")
            is RecurrenceEnd.OnDate -> mapOf("kind" to "onDate", "date" to e.date.value)
        })
    }

    companion object {
        /**
         * `create` enforces this cap, which also bounds the scan window in `nextOccurrence` to at
         * most 366 × 1000 + 31 days.
         */
        const val MAX_INTERVAL = 999

        /**
         * Throws IllegalArgumentException through `require` when a value is out of range. The
         * start date itself is not validated here.
         */
        fun create(
            frequency: RecurrenceFrequency,
            startDate: DayKey,
            timeOfDayMinutes: Int,
            interval: Int = 1,
            weekdays: List<Int> = emptyList(),
            monthlyMode: RecurrenceMonthlyMode? = null,
            end: RecurrenceEnd = RecurrenceEnd.Never
        ): Recurrence {
            require(interval in 1..MAX_INTERVAL) { "interval out of range" }
            require(timeOfDayMinutes in 0 until 1440) { "time of day out of range" }
            require(weekdays.all { it in 1..7 }) { "weekday out of range" }
            when (monthlyMode) {
                is RecurrenceMonthlyMode.DayOfMonth -> require(monthlyMode.day in 1..31) { "day of month out of range" }
                is RecurrenceMonthlyMode.NthWeekday -> {
                    // −1 selects the last occurrence of the weekday in the month.
                    require(monthlyMode.n in 1..4 || monthlyMode.n == -1) { "ordinal out of range" }
                    require(monthlyMode.weekday in 1..7) { "weekday out of range" }
                }
                null -> {}
            }
            // Uses the same 1970-01-01 fallback as `parseDate`, so the defaults agree with later
            // matching.
            val start = DayKey.parse(startDate.value) ?: LocalDate.of(1970, 1, 1)
            val weeklyWeekdays = when (frequency) {
                RecurrenceFrequency.WEEKLY ->
                    weekdays.ifEmpty { listOf(start.dayOfWeek.value % 7 + 1) }.toSortedSet().toList()
                else -> emptyList()
            }
            val mode = if (frequency == RecurrenceFrequency.MONTHLY)
                monthlyMode ?: RecurrenceMonthlyMode.DayOfMonth(start.dayOfMonth) else null
            return Recurrence(frequency, interval, weeklyWeekdays, mode, startDate, timeOfDayMinutes, end)
        }

        /**
         * `weekdays` is used only by WEEKLY and CUSTOM, and both produce a weekly interval-1 rule.
         * EVERY_TWO_WEEKS gets the start's weekday by default, which is what `preset` checks for.
         */
        fun make(
            preset: RecurrencePreset,
            startDate: DayKey,
            timeOfDayMinutes: Int,
            weekdays: List<Int> = emptyList(),
            end: RecurrenceEnd = RecurrenceEnd.Never
        ): Recurrence = when (preset) {
            RecurrencePreset.DAILY -> rule(startDate, timeOfDayMinutes, end, RecurrenceFrequency.DAILY)
            RecurrencePreset.WEEKDAYS -> rule(startDate, timeOfDayMinutes, end, RecurrenceFrequency.WEEKLY, 1, listOf(2, 3, 4, 5, 6))
            RecurrencePreset.WEEKENDS -> rule(startDate, timeOfDayMinutes, end, RecurrenceFrequency.WEEKLY, 1, listOf(1, 7))
            RecurrencePreset.WEEKLY, RecurrencePreset.CUSTOM ->
                rule(startDate, timeOfDayMinutes, end, RecurrenceFrequency.WEEKLY, 1, weekdays)
            RecurrencePreset.EVERY_TWO_WEEKS -> rule(startDate, timeOfDayMinutes, end, RecurrenceFrequency.WEEKLY, 2)
            RecurrencePreset.MONTHLY -> rule(startDate, timeOfDayMinutes, end, RecurrenceFrequency.MONTHLY)
            RecurrencePreset.EVERY_THREE_MONTHS -> rule(startDate, timeOfDayMinutes, end, RecurrenceFrequency.MONTHLY, 3)
            RecurrencePreset.EVERY_SIX_MONTHS -> rule(startDate, timeOfDayMinutes, end, RecurrenceFrequency.MONTHLY, 6)
            RecurrencePreset.YEARLY -> rule(startDate, timeOfDayMinutes, end, RecurrenceFrequency.YEARLY)
        }

        /**
         * Passes no monthly mode, so MONTHLY presets get the start's day of month from `create`.
         */
        private fun rule(
            startDate: DayKey, timeOfDayMinutes: Int, end: RecurrenceEnd,
            f: RecurrenceFrequency, interval: Int = 1, days: List<Int> = emptyList()
        ) = create(f, startDate, timeOfDayMinutes, interval, days, end = end)

        /**
         * A missing interval defaults to 1, a missing end to Never, and missing weekdays to an
         * empty list. An unknown kind or a malformed value throws IllegalArgumentException.
         * Everything is then re-validated by `create`.
         */
        fun fromWire(map: Map<String, *>): Recurrence {
            val frequency = RecurrenceFrequency.fromWire(map["frequency"] as? String)
                ?: throw IllegalArgumentException("unknown frequency")
            val start = (map["startDate"] as? String)?.let { DayKey(it) }
                ?: throw IllegalArgumentException("bad startDate")
            val minutes = fromWireInt(map["timeOfDayMinutes"]) ?: throw IllegalArgumentException("missing timeOfDayMinutes")
            // Only an absent or null interval defaults to 1; a value that is present but not a
            // number throws.
            val interval = if (map["interval"] == null) 1
                else fromWireInt(map["interval"]) ?: throw IllegalArgumentException("bad interval")
            val weekdays = (map["weekdays"] as? List<*>)?.map { fromWireInt(it) ?: throw IllegalArgumentException("bad weekday") } ?: emptyList()
            val mm = map["monthlyMode"] as? Map<*, *>
            val mode = mm?.let {
                when (it["kind"]) {
                    "dayOfMonth" -> RecurrenceMonthlyMode.DayOfMonth(
                        fromWireInt(it["day"]) ?: throw IllegalArgumentException("bad day")
                    )
                    "nthWeekday" -> RecurrenceMonthlyMode.NthWeekday(
                        fromWireInt(it["n"]) ?: throw IllegalArgumentException("bad n"),
                        fromWireInt(it["weekday"]) ?: throw IllegalArgumentException("bad weekday")
                    )
                    else -> throw IllegalArgumentException("unknown monthlyMode kind")
                }
            }
            val em = map["end"] as? Map<*, *>
            val end = em?.let {
                when (it["kind"]) {
                    "never" -> RecurrenceEnd.Never
                    "onDate" -> RecurrenceEnd.OnDate(
                        (it["date"] as? String)?.let { s -> DayKey(s) } ?: throw IllegalArgumentException("bad end date")
                    )
                    else -> throw IllegalArgumentException("unknown end kind")
                }
            } ?: RecurrenceEnd.Never
            return create(frequency, start, minutes, interval, weekdays, mode, end)
        }

        /**
         * Accepts any Number and truncates it, so 2.7 becomes 2. Non-numbers and null give null.
         */
        private fun fromWireInt(v: Any?): Int? = (v as? Number)?.toInt()
    }
}
