package com.telvovia.domain

/**
 * The roll-up of one period's live decisions.
 *
 * @property key the period (a [WeekKey], [MonthKey] …).
 * @property diffCents the sum of the decisions' diffs.
 * @property decisionCount how many live decisions the period holds.
 * @property byCategory the diff per category; see [Aggregator.categoryTotals] for the order.
 */
data class PeriodTotal<Key>(
    val key: Key,
    val diffCents: Money,
    val decisionCount: Int,
    val byCategory: List<CategoryTotal>,
)

/**
 * One category's share of a period's diff.
 *
 * @property categoryKey the category, or null for uncategorised decisions.
 * @property diffCents the sum of that category's diffs.
 */
data class CategoryTotal(val categoryKey: String?, val diffCents: Money)
