/*
 * Picks monthly repeats by day number or by ordinal weekday.
 */
package com.telvovia.desktop.adddecision

/** The two monthly recurrence options. */
enum class MonthlyChoice {
    DAY_OF_MONTH,
    ORDINAL_WEEKDAY,
}
