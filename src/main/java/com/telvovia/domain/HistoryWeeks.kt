/*
 * Turns non-deleted decisions into per-week sections, each with its total, its decisions
 * newest-first, a start instant and a lock flag; weeks before the HistoryWindow cutoff are locked.
 */
package com.telvovia.domain

import java.time.Instant

/** Week-keyed sections NEWEST-first, each carrying its lock flag. Week starts are anchored at midday. */
object HistoryWeeks {
    fun cutoffWeekKey(now: Instant, calendar: UserCalendar, capabilities: EntitlementCapabilities): WeekKey? {
        val earliest = HistoryWindow.earliestVisibleDay(now, calendar, capabilities) ?: return null
        // Noon on the earliest visible day is mapped to its week key, so the cutoff is the whole
        // week holding that day.
        return PeriodKeys.weekKey(PeriodKeys.instant(earliest, 12, 0, calendar), calendar)
    }

    /**
     * A null cutoff locks nothing, and the cutoff week itself stays unlocked.
     */
    fun isLocked(week: WeekKey, cutoff: WeekKey?): Boolean =
        cutoff != null && week < cutoff

    fun sections(
        decisions: List<Decision>,
        now: Instant,
        calendar: UserCalendar,
        capabilities: EntitlementCapabilities,
    ): List<HistoryWeekSection> {
        val active = decisions.filter { it.deletedAt == null }
        val totals = Aggregator.totals(active) { it.weekKey }
        val byWeek = active.groupBy { it.weekKey }
        val cutoff = cutoffWeekKey(now, calendar, capabilities)
        return totals.map { t ->
            val ds = byWeek[t.key].orEmpty().sortedByDescending { it.occurredAt }
            val anchor = ds.firstOrNull()?.dayKey ?: PeriodKeys.dayKey(now, calendar)
            // A week key carries its own first weekday, so its start is found with that weekday,
            // falling back to the user calendar if the raw value is unrecognised.
            val weekCal = Weekday.fromRawValue(t.key.firstWeekday)?.let { calendar.copy(weekday = it) } ?: calendar
            val noon = PeriodKeys.instant(PeriodKeys.startOfWeek(anchor, weekCal), 12, 0, calendar)
            HistoryWeekSection(t, ds, noon, isLocked(t.key, cutoff))
        }.sortedByDescending { it.total.key }
    }
}
