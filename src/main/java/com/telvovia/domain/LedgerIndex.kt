package com.telvovia.domain

import java.time.Instant

/**
 * Precomputed derived views over a decision ledger: decisions grouped by week and per-week totals.
 *
 * Deleted decisions are excluded from the groups and aggregates here; a tombstoned decision never
 * contributes to any total.
 *
 * @constructor indexes `decisions`.
 * @param decisions decisions to index; deleted ones are skipped.
 */
class LedgerIndex(decisions: List<Decision>) {
    /**
     * Tombstones are dropped before grouping, so a week holding only deleted decisions gets no key
     * at all; it is missing from weekTotals, and total() returns the zero roll-up for it.
     */
    private val decisionsByWeek: Map<WeekKey, List<Decision>> =
        decisions
            .filter { it.deletedAt == null }
            .groupBy { it.weekKey }

    /** All weekly roll-ups (weeks with at least one live decision). */
    val weekTotals: Map<WeekKey, PeriodTotal<WeekKey>> =
        decisionsByWeek
            .mapValues { (week, ds) ->
                PeriodTotal(
                    key = week,
                    diffCents = Money.sum(ds.map { it.diffCents }),
                    decisionCount = ds.size,
                    byCategory = Aggregator.categoryTotals(ds),
                )
            }

    /**
     * Roll-up for a week, or an empty (zero) total when the week has no live decisions.
     *
     * @param key the week to look up.
     * @return the aggregated total for that week.
     */
    fun total(key: WeekKey): PeriodTotal<WeekKey> =
        weekTotals[key] ?: PeriodTotal(key, Money.zero, 0, emptyList())

    /** Roll-up of the week holding [now] in [calendar], zero when it has no live decisions. */
    fun thisWeek(now: Instant, calendar: UserCalendar): PeriodTotal<WeekKey> = total(PeriodKeys.weekKey(now, calendar))

    /** Live decisions of a week, or an empty list when there are none. */
    fun decisions(key: WeekKey): List<Decision> = decisionsByWeek[key] ?: emptyList()
}
