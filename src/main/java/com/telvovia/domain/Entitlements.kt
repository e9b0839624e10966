package com.telvovia.domain

import java.time.Instant

/** Whether the current tier may open a given week of history. */
object Entitlements {
    /** False only for a week before the tier's history cutoff; full history opens every week. */
    fun canAccessWeek(capabilities: EntitlementCapabilities, week: WeekKey, now: Instant, calendar: UserCalendar): Boolean =
        !HistoryWeeks.isLocked(week, HistoryWeeks.cutoffWeekKey(now, calendar, capabilities))
}
