/*
 * Named schedule presets that convert to and from camelCase strings; unknown input parses to null.
 */
package com.telvovia.domain

/** Named-schedule choices; persists as a plain camelCase string. */
enum class RecurrencePreset {
    DAILY, WEEKDAYS, WEEKENDS, WEEKLY, EVERY_TWO_WEEKS, MONTHLY, EVERY_THREE_MONTHS, EVERY_SIX_MONTHS, YEARLY, CUSTOM;

    /**
     * EVERY_TWO_WEEKS becomes everyTwoWeeks: lowercase it, split on underscores, then capitalise
     * every word after the first.
     */
    val wireName: String
        get() = name.lowercase().split("_")
            .mapIndexed { i, w -> if (i == 0) w else w.replaceFirstChar { it.uppercase() } }
            .joinToString("")

    companion object {
        fun fromWire(value: String?): RecurrencePreset? = entries.find { it.wireName == value }
    }
}
