/*
 * A monthly schedule picks either a fixed day number, where LAST marks the final day, or an nth
 * weekday.
 */
package com.telvovia.domain

/** How a monthly schedule picks its day. */
sealed interface RecurrenceMonthlyMode {
    /** A fixed day of the month; `LAST` (-1) = last day. */
    data class DayOfMonth(val day: Int) : RecurrenceMonthlyMode

    /** The nth weekday of the month. */
    data class NthWeekday(val n: Int, val weekday: Int) : RecurrenceMonthlyMode

    companion object {
        const val LAST = -1
    }
}
