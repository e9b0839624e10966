package com.telvovia.domain

import java.time.Instant
import java.time.LocalDate

/**
 * Turns a recurring rule's due periods into decisions. Period k (0-based) falls on
 * [RecurringRule.startsOn] plus k units, counted from the start each time, so a rule starting on
 * the 31st pays on the last day of shorter months and returns to the 31st after. A period is due
 * once its day has come in the user's calendar.
 */
object RecurringMaterialiser {
    /** The decisions made in one pass and the rule advanced past them. */
    data class Result(val decisions: List<Decision>, val updatedRule: RecurringRule)

    /**
     * Every due period after [RecurringRule.lastMaterialisedKey], up to today and at most
     * [RecurringRule.maxPeriods] in all. Each decision's id is derived from the rule and the
     * period's day, so a repeated pass makes the same ids. Making the last period ends the rule.
     * An ended rule makes nothing and comes back unchanged.
     */
    fun materialise(rule: RecurringRule, now: Instant, calendar: UserCalendar): Result {
        if (rule.status == RecurringRuleStatus.ENDED) return Result(emptyList(), rule)
        val start = DayKey.parse(rule.startsOn.value) ?: return Result(emptyList(), rule)
        val today = DayKey.parse(PeriodKeys.dayKey(now, calendar).value) ?: return Result(emptyList(), rule)
        val last = rule.lastMaterialisedKey?.let { DayKey.parse(it.value) }

        val made = mutableListOf<Decision>()
        var lastDay: DayKey? = rule.lastMaterialisedKey
        var ended = false
        for (period in 0 until rule.maxPeriods) {
            val date = periodDay(start, period.toLong(), rule.periodUnit)
            if (date.isAfter(today)) break
            if (period == rule.maxPeriods - 1) ended = true
            if (last != null && !date.isAfter(last)) continue
            val day = DayKey.trusted(date.toString())
            // Noon keeps the day in place across time-zone shifts; today's period is not dated
            // after now.
            val at = minOf(PeriodKeys.instant(day, 12, 0, calendar), now)
            made += Decision.create(
                id = "${rule.id}:${day.value}",
                occurredAt = at,
                calendar = calendar,
                label = rule.label,
                categoryKey = rule.categoryKey,
                baselineCents = rule.previousCents,
                actualCents = rule.newCents,
                baselineSource = BaselineSource.USER_ESTIMATE,
                actualSource = ActualSource.USER_ENTRY,
                recurringRuleId = rule.id,
            )
            lastDay = day
        }
        if (made.isEmpty() && !ended) return Result(emptyList(), rule)
        val updated = rule.copy(
            status = if (ended) RecurringRuleStatus.ENDED else RecurringRuleStatus.ACTIVE,
            lastMaterialisedKey = lastDay,
        )
        return Result(made, updated)
    }

    private fun periodDay(start: LocalDate, period: Long, unit: RecurringPeriodUnit): LocalDate =
        when (unit) {
            RecurringPeriodUnit.WEEKLY -> start.plusWeeks(period)
            RecurringPeriodUnit.MONTHLY -> start.plusMonths(period)
            RecurringPeriodUnit.ANNUAL -> start.plusYears(period)
        }
}
