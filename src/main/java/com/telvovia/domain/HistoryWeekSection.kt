package com.telvovia.domain

import java.time.Instant

/** Money rollup is a [PeriodTotal]. */
data class HistoryWeekSection(
    val total: PeriodTotal<WeekKey>,
    val decisions: List<Decision>,
    val weekStart: Instant,
    val isLocked: Boolean,
)
