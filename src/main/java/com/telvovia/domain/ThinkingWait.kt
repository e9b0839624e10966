package com.telvovia.domain

/** How much longer to wait on a want before it is asked about again, in menu order. */
enum class ThinkingWait(val title: String, val days: Long) {
    ONE_DAY("1 day", 1),
    THREE_DAYS("3 days", 3),
    ONE_WEEK("1 week", 7),
    TWO_WEEKS("2 weeks", 14),
    ONE_MONTH("1 month", 30),
}
