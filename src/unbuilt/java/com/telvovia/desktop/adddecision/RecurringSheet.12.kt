package com.telvovia.desktop.adddecision

import com.telvovia.domain.RecurrencePreset
import org.jetbrains.compose.resources.StringResource

// Menu titles for every repeat preset; the "never" choice has no entry here.
private val presetNames: Map<RecurrencePreset, StringResource> = mapOf(
    RecurrencePreset.DAILY to Res.string.recurring_daily,
    RecurrencePreset.WEEKLY to Res.string.recurring_weekly,
    RecurrencePreset.BIWEEKLY to Res.string.recurring_biweekly,
    RecurrencePreset.MONTHLY to Res.string.recurring_monthly,
    RecurrencePreset.YEARLY to Res.string.recurring_yearly,
    RecurrencePreset.CUSTOM to Res.string.recurring_custom,
)
