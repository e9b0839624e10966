package com.telvovia.desktop.history

import com.telvovia.domain.Decision
import com.telvovia.domain.PeriodTotal
import com.telvovia.domain.WeekKey
import java.time.Instant

/** A history week section: per-week total + ACTIVE decisions + week start + locked flag (UI-free). */
data class WeekSection(
    val total: PeriodTotal<WeekKey>,
    val decisions: List<Decision>,
    val weekStart: Instant,
    val isLocked: Boolean,
)
