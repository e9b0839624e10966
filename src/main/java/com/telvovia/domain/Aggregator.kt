package com.telvovia.domain

import kotlin.comparisons.compareBy
import kotlin.comparisons.nullsLast

/**
 * Decision arithmetic and period aggregation.
 *
 * All arithmetic is exact integer minor units via [Money]. Soft-deleted decisions
 * are excluded from period totals.
 */
object Aggregator {

    /** Rolls all live decisions into buckets keyed by [keyedBy], in ascending key order. */
    fun <Key : Comparable<Key>> totals(
        decisions: List<Decision>,
        keyedBy: (Decision) -> Key,
    ): List<PeriodTotal<Key>> {
        // Deleted decisions are dropped before grouping, so a key whose decisions are all deleted
        // gets no bucket at all rather than a zero total. Empty input yields an empty list.
        val groups = decisions
            .asSequence()
            .filter { it.deletedAt == null }
            .groupBy(keyedBy)
            .toSortedMap()
        // Every group here holds at least one live decision, so decisionCount is never zero and
        // categoryTotals only sees live decisions.
        return groups.map { (key, group) ->
            PeriodTotal(
                key = key,
                diffCents = Money.sum(group.map { it.diffCents }),
                decisionCount = group.size,
                byCategory = categoryTotals(group),
            )
        }
    }

    /** Category breakdown ordered by category key ascending, null keys last. */
    internal fun categoryTotals(decisions: List<Decision>): List<CategoryTotal> =
        decisions
            .groupBy { it.categoryKey }
            .map { (categoryKey, group) ->
                CategoryTotal(
                    categoryKey = categoryKey,
                    diffCents = Money.sum(group.map { it.diffCents }),
                )
            }
            .sortedWith(compareBy(nullsLast()) { it.categoryKey })
}
