/*
 * Tokenizes the locale's full date pattern, slices off a leading or trailing year, deletes any
 * inner year, rewrites the weekday and month fields, and formats the day with the resulting
 * pattern.
 */
package com.telvovia.desktop.support

import java.time.LocalDate
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.DecimalStyle
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.text.Regex

/**
 * Matches either a quoted literal, where '' is an escaped quote inside it, or one run of ASCII
 * letters, so spaces and punctuation stay unmatched.
 */
private val datePatternTokens = Regex("'(?:[^']|'')*'|[A-Za-z]+")

/**
 * The planned check-in date in [locale]'s own arrangement.
 *
 * We take the platform-localized full date pattern, drop the year, and reuse
 * the remaining fields in the pattern's order. The weekday field becomes a
 * short name and the month field is truncated to three letters; no other
 * field changes.
 *
 * Field letters: E/c/e weekday; M month; L stand-alone month; y/u/Y/G year
 * or era; d day.
 */
internal fun plannedCheckInDate(day: LocalDate, locale: Locale): String {
    // English uses a fixed short pattern.
    if (locale.language == "en") {
        return DateTimeFormatter.ofPattern("EEE, MMM d", locale).format(day)
    }
    val pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
        FormatStyle.FULL, null, IsoChronology.INSTANCE, locale,
    )
    // Letter fields only; quoted literals are left out.
    val fields = datePatternTokens.findAll(pattern).filterNot {
        it.value.startsWith("'")
    }.toList()
    val kept = fields.filter { it.value.first() in "EecMLd" }
    val era = fields.filter { it.value.first() in "yuYG" }
    // If no field is kept, the bounds cover the whole pattern and neither slice below trims
    // anything.
    val keptFirst = kept.firstOrNull()?.range?.first ?: 0
    val keptLast = kept.lastOrNull()?.range?.last ?: pattern.lastIndex
    // A year before the first kept field or after the last one is cut off
    // together with everything between it and the kept fields.
    val start = if (era.any { it.range.last < keptFirst }) keptFirst else 0
    // For EEEE d MMMM y, keptLast is 10 and the year starts at 12, so the slice ends at 11 and
    // gives EEEE d MMMM.
    val end = if (era.any { it.range.first > keptLast }) keptLast + 1 else pattern.length
    var shown = pattern.substring(start, end)
    // A year field between two kept fields is removed with the whitespace
    // after it.
    for (field in era.asReversed()) {
        // Edge years were already sliced off. Going in reverse keeps the earlier ranges valid, and
        // subtracting start maps pattern offsets onto shown.
        if (field.range.first <= keptFirst || field.range.last >= keptLast) continue
        val from = field.range.first - start
        var to = field.range.last + 1 - start
        while (to < shown.length && shown[to].isWhitespace()) to++
        shown = shown.removeRange(from, to)
    }
    // Quoted literals start with an apostrophe and pass through unchanged, numeric M and MM stay
    // as they are, and longer months become MMM.
    val compact = datePatternTokens.replace(shown) { match ->
        when (match.value.first()) {
            'E', 'c', 'e' -> if (locale.language == "ja") "(EEE)" else "EEE"
            'L', 'M' -> if (match.value.length > 3) match.value.take(3) else match.value
            else -> match.value
        }
    }
    return DateTimeFormatter.ofPattern(compact, locale).withDecimalStyle(DecimalStyle.of(locale)).format(day)
}
