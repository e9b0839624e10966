package com.telvovia.domain

import java.time.Instant

/**
 * When the person started tracking: the instant [PaceProjection] and [GoalPace] measure from.
 * It is resolved once and then stored, so later edits to old decisions do not move it.
 */
object TrackingAnchor {
    /**
     * [stored] when there is one. Otherwise the start of the local day (in [calendar]'s zone) of the
     * earliest decision ever logged, deleted ones included, or of [now] when there are none, so no
     * logged decision falls before the anchor.
     */
    fun resolve(stored: Instant?, decisions: List<Decision>, now: Instant, calendar: UserCalendar): Instant {
        if (stored != null) return stored
        val first = decisions.minOfOrNull { it.occurredAt } ?: now
        return first.atZone(calendar.zoneId).toLocalDate().atStartOfDay(calendar.zoneId).toInstant()
    }
}
