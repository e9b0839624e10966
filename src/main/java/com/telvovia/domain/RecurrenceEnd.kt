package com.telvovia.domain

/**
 * Where a series stops: either never, or on a date.
 */
sealed interface RecurrenceEnd {
    /** Open-ended. */
    data object Never : RecurrenceEnd

    /** Ends on [date]. */
    data class OnDate(val date: DayKey) : RecurrenceEnd
}
