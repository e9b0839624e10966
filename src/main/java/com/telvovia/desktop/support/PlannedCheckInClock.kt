/*
 * Formats a time with the locale's short clock pattern and the locale's digits, keeping hours and
 * marker together in Arabic.
 */
package com.telvovia.desktop.support

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.time.format.FormatStyle
import java.util.Locale

/** The planned check-in clock time, in [locale]'s short clock format. */
internal fun plannedCheckInClock(time: LocalTime, locale: Locale): String {
    // DecimalStyle.of replaces the formatter's ASCII digits with the locale's own zero digit.
    val shown = DateTimeFormatter
        .ofLocalizedTime(FormatStyle.SHORT)
        .withLocale(locale)
        .withDecimalStyle(DecimalStyle.of(locale))
        .format(time)
    // In Arabic, no-break spaces keep the clock's hours and its a.m./p.m.
    // marker on one line.
    return if (locale.language == "ar") shown.replace(' ', '\u00A0') else shown
}
