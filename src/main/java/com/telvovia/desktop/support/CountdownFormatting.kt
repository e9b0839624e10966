/*
 * Splits a remaining duration into at most two whole-unit parts, then renders them as pluralized
 * words such as "2 hours 5 minutes".
 */
package com.telvovia.desktop.support

/** Compact live countdown wording. */
internal object CountdownFormatting {

    private const val MINUTES_PER_HOUR = 60L
    private const val HOURS_PER_DAY = 24L
    private const val MINUTES_PER_DAY = MINUTES_PER_HOUR * HOURS_PER_DAY

    fun parts(remainingMillis: Long): List<Pair<CountdownUnit, Long>> {
        // Negative input becomes zero and partial minutes are dropped, so 59,999 ms gives "0
        // minutes".
        val minutes = remainingMillis.coerceAtLeast(0) / 60_000L
        return when {
            minutes < MINUTES_PER_HOUR -> listOf(CountdownUnit.MINUTE to minutes)

            // Zero remainders are omitted: 90 minutes gives 1 hour 30 minutes and 120 gives 2
            // hours. From a day up only hours are kept, so 1,500 minutes gives 1 day 1 hour.
            minutes < MINUTES_PER_DAY -> listOfNotNull(
                CountdownUnit.HOUR to minutes / MINUTES_PER_HOUR,
                (CountdownUnit.MINUTE to minutes % MINUTES_PER_HOUR).takeIf { minutes % MINUTES_PER_HOUR != 0L }
            )

            else -> listOfNotNull(
                CountdownUnit.DAY to minutes / MINUTES_PER_DAY,
                (CountdownUnit.HOUR to (minutes % MINUTES_PER_DAY) / MINUTES_PER_HOUR)
                    .takeIf { (minutes % MINUTES_PER_DAY) / MINUTES_PER_HOUR != 0L }
            )
        }
    }

    fun wordsUntil(remainingMillis: Long): String =
        parts(remainingMillis).joinToString(" ") { (countdownUnit, value) ->
            unit(value, countdownUnit.name.lowercase())
        }

    // Pluralizes the unit name with a trailing "s" unless the value is exactly one.
    private fun unit(value: Long, name: String): String =
        "$value $name" + if (value == 1L) "" else "s"
}
