/*
 * Builds a date label by comparing calendar dates in the given zone, and callers supply the
 * localized today and yesterday strings.
 */
package com.telvovia.desktop.support

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Relative labels for dates up to six days back (e.g. "Today", "Tuesday"),
 * absolute short dates beyond.
 */
object RelativeDateFormatting {
    fun string(
        date: Instant,
        today: String,
        yesterday: String,
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String {
        val localDate = date.atZone(zoneId).toLocalDate()
        val localNow = now.atZone(zoneId).toLocalDate()
        // Counts calendar days rather than 24-hour spans, so 23:59 yesterday and 00:01 today are
        // one day apart, and future dates give negative counts that fall to the absolute branch.
        val daysAgo = ChronoUnit.DAYS.between(localDate, localNow).toInt()

        return when (daysAgo) {
            0 -> today
            1 -> yesterday
            in 2..6 -> localDate.dayOfWeek.getDisplayName(TextStyle.FULL, locale)
            else -> {
                val sameYear = localDate.year == localNow.year
                // The year is shown only when it differs from the current year in the same zone.
                val pattern = if (sameYear) "MMM d" else "MMM d, yyyy"
                localDate.format(DateTimeFormatter.ofPattern(pattern, locale))
            }
        }
    }
}
