package com.telvovia.domain

/** How often a recurring rule pays out one period. */
enum class RecurringPeriodUnit(val rawValue: String) {
    WEEKLY("weekly"), MONTHLY("monthly"), ANNUAL("annual");

    companion object {
        /** Null for an unknown raw value. */
        fun fromRawValue(rawValue: String): RecurringPeriodUnit? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
