package com.telvovia.domain

/** Whether a recurring rule still materialises decisions. */
enum class RecurringRuleStatus(val rawValue: String) {
    /** Still paying out periods. */
    ACTIVE("active"),

    /** Stopped by the user or paid out; no further decisions are made. */
    ENDED("ended");

    companion object {
        /** Null for an unknown raw value. */
        fun fromRawValue(rawValue: String): RecurringRuleStatus? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
