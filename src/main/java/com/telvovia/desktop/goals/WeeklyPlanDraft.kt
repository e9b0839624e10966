package com.telvovia.desktop.goals

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.domain.Goal
import com.telvovia.domain.Money
import com.telvovia.domain.WeeklyPlan

import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * The editable weekly-savings state of a goal. A draft built for a new
 * goal starts with weekly OFF.
 */
@Stable
internal class WeeklyPlanDraft(existing: Goal?) {
    val presets: List<Money> =
        WeeklyPlan.presetSteps(MoneyFormatting.minorUnitDigits, MoneyFormatting.activeCurrencyCode)

    private val plan = existing?.weeklyPlan

    val canChooseKind: Boolean = existing == null

    var weekly: Boolean by mutableStateOf(plan != null)

    var order: WeeklyPlan.Order by mutableStateOf(plan?.order ?: WeeklyPlan.Order.START_SMALL)

    /**
     * first() throws if presetSteps returns an empty list.
     */
    var step: Money by mutableStateOf(plan?.stepCents ?: presets.first())

    /**
     * Whether a custom step amount is used instead of a preset; an
     * existing step that is not a preset starts as custom.
     */
    var usingCustom: Boolean by mutableStateOf(plan != null && plan.stepCents !in presets)

    /**
     * Prefilled under the same condition as usingCustom, so switching to custom shows the saved
     * amount.
     */
    var customText: String by mutableStateOf(
        if (plan != null && plan.stepCents !in presets) {
            MoneyFormatting.plainAmount(plan.stepCents)
        } else {
            ""
        },
    )

    /**
     * Carried over unchanged from an existing plan; a brand-new weekly
     * plan stamps "now".
     */
    private val startedAt: Instant = plan?.startedAt
        ?: Instant.now().truncatedTo(ChronoUnit.MILLIS)

    val stepOrNull: Money?
        get() {
            // In preset mode customText is ignored, even if it holds text.
            if (!usingCustom) return step
            val parsed = Money.parsing(
                customText,
                MoneyFormatting.minorUnitDigits,
                MoneyFormatting.groupingMark,
            ) ?: return null
            // A parsed zero or negative amount counts as no step, so a plan is never built with a
            // non-positive step.
            return if (parsed > Money.zero) parsed else null
        }

    /** The WeeklyPlan to save, or null when weekly is OFF or the step is not a positive amount. */
    fun planOrNull(): WeeklyPlan? {
        if (!weekly) return null
        // Weekly ON with unparseable custom text still gives null, the same result as weekly OFF.
        return WeeklyPlan(stepOrNull ?: return null, order, startedAt)
    }
}
