package com.telvovia.domain

/**
 * A recurring cost the user brought down, e.g. a subscription moved to a cheaper plan: every
 * period from [startsOn] on keeps [previousCents] − [newCents], up to [maxPeriods] periods.
 * [RecurringMaterialiser] turns each due period into a decision and records the last one made in
 * [lastMaterialisedKey]. A changed rule is made with copy().
 */
data class RecurringRule(
    val id: String,
    val label: String?,
    val categoryKey: String?,
    /** What one period cost before. */
    val previousCents: Money,
    /** What one period costs now. */
    val newCents: Money,
    val periodUnit: RecurringPeriodUnit,
    /** The day of the first period. */
    val startsOn: DayKey,
    val maxPeriods: Int,
    val status: RecurringRuleStatus,
    /** The day of the latest period already materialised; null before the first. */
    val lastMaterialisedKey: DayKey?,
) {
    /** What one period keeps: previous − new. */
    val diffCents: Money get() = previousCents - newCents

    companion object {
        fun create(
            id: String,
            label: String?,
            categoryKey: String?,
            previousCents: Money,
            newCents: Money,
            periodUnit: RecurringPeriodUnit,
            startsOn: DayKey,
            maxPeriods: Int = 12,
            status: RecurringRuleStatus = RecurringRuleStatus.ACTIVE,
            lastMaterialisedKey: DayKey? = null,
        ): RecurringRule = RecurringRule(
            id, label, categoryKey, previousCents, newCents, periodUnit, startsOn, maxPeriods, status,
            lastMaterialisedKey,
        )
    }
}
