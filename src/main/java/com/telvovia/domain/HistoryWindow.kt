/*
 * Computes the earliest day a user may see in history from their entitlements, and checks single
 * days against it.
 */
package com.telvovia.domain

import java.time.Instant

/** Decides how far back history is visible: unlimited with full history, otherwise from the start of the current week. */
object HistoryWindow {
    /** Earliest visible dayKey, or null = unlimited. */
    fun earliestVisibleDay(
        now: Instant,
        calendar: UserCalendar,
        capabilities: EntitlementCapabilities,
    ): DayKey? {
        if (capabilities.allowsFullHistory) return null
        val today = PeriodKeys.dayKey(now, calendar)
        return PeriodKeys.startOfWeek(today, calendar)
    }

    fun isVisible(
        dayKey: DayKey,
        now: Instant,
        calendar: UserCalendar,
        capabilities: EntitlementCapabilities,
    ): Boolean {
        val earliest = earliestVisibleDay(now, calendar, capabilities) ?: return true
        // The comparison is inclusive, so a decision on the first visible day itself is shown.
        return dayKey >= earliest
    }
}
