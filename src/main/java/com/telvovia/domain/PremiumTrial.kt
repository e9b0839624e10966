package com.telvovia.domain

import java.time.Duration
import java.time.Instant

/**
 * The reverse trial: premium for [LENGTH_DAYS] days from [start], recorded on this device.
 */
data class PremiumTrial(val start: Instant) {
    private val end: Instant get() = start.plus(Duration.ofDays(LENGTH_DAYS))

    /** True until the trial's length has passed since [start]. */
    fun isActive(now: Instant): Boolean = now.isBefore(end)

    /**
     * When the trial-ending notice is due: the start of the user's local day that lies one day
     * before the end, so the notice comes on the trial's last day with time left to act.
     */
    fun endNoticeAt(calendar: UserCalendar): Instant {
        val lastDay = end.minus(Duration.ofDays(1)).atZone(calendar.zoneId).toLocalDate()
        return lastDay.atStartOfDay(calendar.zoneId).toInstant()
    }

    companion object {
        const val LENGTH_DAYS = 3L
    }
}
