package com.telvovia.desktop.history

import com.telvovia.domain.Aggregator
import com.telvovia.domain.Decision
import com.telvovia.domain.EntitlementCapabilities
import com.telvovia.domain.HistoryWindow
import com.telvovia.domain.PeriodKeys
import com.telvovia.domain.UserCalendar
import com.telvovia.domain.Weekday
import java.time.Instant

object WeeklyHistory {

    /**
     * Active decisions grouped by stored weekKey, newest week first, locked per the tier policy. The
     * week's start instant is computed honoring the week convention the week's decisions used
     * (decoded key's firstWeekday → weekCalendar → anchored week start). Display copy ("Week of …",
     * date ranges) is the UI layer's job; this returns typed facts.
     */
    fun sections(
        decisions: List<Decision>,
        now: Instant,
        calendar: UserCalendar,
        capabilities: EntitlementCapabilities,
    ): List<WeekSection> {
        // Soft-deleted decisions count in neither totals nor members.
        val active = decisions.filter { it.deletedAt == null }
        val totals = Aggregator.totals(active) { it.weekKey }
        val byWeek = active.groupBy { it.weekKey }
        val cutoff = HistoryWindow.earliestVisibleDay(now, calendar, capabilities)
        // The cutoff day is mapped to a week through its noon instant.
        val cutoffWeek = cutoff?.let { PeriodKeys.weekKey(PeriodKeys.instant(it, 12, 0, calendar), calendar) }
        return totals
            .map { t ->
                val members = (byWeek[t.key] ?: emptyList()).sortedByDescending { it.occurredAt }
                // Anchors on the newest member's day, or today if the group is empty.
                val anchor = members.firstOrNull()?.dayKey ?: PeriodKeys.dayKey(now, calendar)
                // Uses the week-start day stored in the key, falling back to the user's calendar
                // when the raw value isn't a known Weekday.
                val start = PeriodKeys.startOfWeek(
                    anchor,
                    Weekday.fromRawValue(t.key.firstWeekday)?.let { calendar.copy(weekStartDay = it) } ?: calendar,
                )
                // A null cutoff locks nothing; otherwise weeks whose key sorts before the cutoff's
                // week are locked. The start is reported at noon.
                WeekSection(t, members, PeriodKeys.instant(start, 12, 0, calendar), cutoffWeek != null && t.key < cutoffWeek)
            }
            .sortedByDescending { it.total.key }
    }
}
