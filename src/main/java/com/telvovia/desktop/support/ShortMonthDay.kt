/*
 * Builds a year-less day–month label, either from a fixed English pattern or by cutting the
 * locale's own medium date pattern.
 */
package com.telvovia.desktop.support

import java.time.LocalDate
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.DecimalStyle
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Short localised day–month without a year. English uses "MMM d", e.g. "Jan 4"; other locales use
 * the locale's MEDIUM date pattern reduced to its month and day fields, keeping the locale's own
 * ordering and separators, formatted with the locale's numeral system. Falls back to "d MMM" when
 * the pattern doesn't contain exactly those two fields.
 */
fun shortMonthDay(d: LocalDate, locale: Locale): String {
    if (locale.language == "en") {
        return DateTimeFormatter.ofPattern("MMM d", locale).format(d)
    }
    val pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
        FormatStyle.MEDIUM, null, IsoChronology.INSTANCE, locale,
    )
    // Matches whole runs of M, L or d that have no letter on either side. For "dd.MM.y" it finds
    // "dd" and "MM", skipping the year.
    val fields = Regex("""(?<![a-zA-Z])(?:[ML]+|d+)(?![a-zA-Z])""").findAll(pattern).toList()
    val short = if (fields.size == 2) {
        // Spans from the first field to the last, keeping the separator between them: "dd.MM.y"
        // gives "dd.MM". A non-ASCII letter marker straight after the last field, as in "M月d日", is kept.
        var end = fields.last().range.last + 1
        while (end < pattern.length && pattern[end].isLetter() && pattern[end] > '\u007f') end++
        pattern.substring(fields.first().range.first, end)
    } else {
        "d MMM"
    }
    return DateTimeFormatter.ofPattern(short, locale)
        .withDecimalStyle(DecimalStyle.of(locale))
        .format(d)
}
