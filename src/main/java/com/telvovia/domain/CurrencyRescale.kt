package com.telvovia.domain

import kotlin.math.abs

/**
 * Re-points the ledger from one currency's minor-unit scale to another.
 *
 * [apply] converts every money field the data carries — decision amounts and
 * option amounts, goal targets, allocated balances and weekly-plan steps, allocation
 * amounts, planned amounts, recurring rules' before and after costs — so that no amount
 * is left in the old scale.
 */
object CurrencyRescale {
    /** Every list of records that holds amounts; also [SyncedLedger.state]. */
    data class Ledger(
        val decisions: List<Decision>,
        val goals: List<Goal>,
        val allocations: List<Allocation>,
        val plans: List<Plan>,
        val recurringRules: List<RecurringRule>,
    )

    /** Converts [cents] from scale [fromDecimals] to [toDecimals], rounding half away
     * from zero. No exchange rate is applied; only the number of decimals changes. */
    fun convert(cents: Long, fromDecimals: Int, toDecimals: Int): Long {
        if (fromDecimals == toDecimals) return cents
        return if (toDecimals > fromDecimals) {
            // Widening the scale multiplies: 1,234 at 2 decimals becomes 12,340 at 3 decimals.
            cents * pow10(toDecimals - fromDecimals)
        } else {
            val divisor = pow10(fromDecimals - toDecimals)
            // Rounding the magnitude and then restoring the sign keeps negatives symmetric. From 3
            // to 2 decimals, 1,235 gives 124 and -1,235 gives -124.
            val sign = if (cents < 0) -1L else 1L
            val magnitude = abs(cents)
            // Round half away from zero: adding half the divisor before the
            // cut-off rounds up at the midpoint, which floor() would not.
            sign * ((magnitude + divisor / 2) / divisor)
        }
    }

    private fun pow10(n: Int): Long {
        var result = 1L
        // A negative exponent counts as zero and returns 1.
        repeat(maxOf(0, n)) { result *= 10L }
        return result
    }

    private fun money(m: Money, from: Int, to: Int) = Money(convert(m.value, from, to))

    /**
     * Re-bases every money field in one pass. Goals that can no longer be
     * created after conversion are dropped, together with their allocations.
     */
    fun apply(ledger: Ledger, from: Int, to: Int): Ledger {
        // Equal scales return the given lists unchanged, so no goal or allocation is re-created or
        // dropped.
        if (from == to) return ledger
        val (decisions, goals, allocations, plans, recurringRules) = ledger

        // Decisions are rebuilt but never dropped.
        val newDecisions = decisions.map { d ->
            val baseline = money(d.baselineCents, from, to)
            val actual = money(d.actualCents, from, to)
            Decision.restore(
                d.id, d.occurredAt, d.dayKey, d.weekKey, d.monthKey,
                d.kind, d.label, d.categoryKey,
                baseline,
                actual,
                // The kept amount follows the converted amounts, as Decision.create makes it.
                baseline - actual,
                d.baselineSource, d.actualSource,
                d.confidence,
                d.note,
                // Option amounts share the decision's scale, so they move with it.
                d.options.map {
                    it.copy(amountCents = money(it.amountCents, from, to))
                },
                d.recurringRuleId,
                d.deletedAt,
            )
        }
        // A goal that Goal.create rejects with the converted amounts is dropped instead of failing
        // the whole rescale.
        val newGoals = goals.mapNotNull { g ->
            runCatching {
                Goal.create(
                    g.id, g.name, money(g.targetCents, from, to), money(g.allocatedCents, from, to),
                    g.photoRef, g.targetDate, g.status, g.photoTextColor,
                    g.weeklyPlan?.let { it.copy(stepCents = money(it.stepCents, from, to)) },
                )
            }.getOrNull()
        }
        // Allocations are checked against the goals that survived, so this must follow newGoals.
        // Allocations of dropped goals go with them.
        val surviving = newGoals.map { it.id }.toSet()
        val newAllocations = allocations.mapNotNull { a ->
            if (a.goalId !in surviving) return@mapNotNull null
            // An allocation that Allocation.create rejects after conversion is dropped even when
            // its goal survived.
            runCatching {
                Allocation.create(
                    a.id, a.decisionId, a.goalId, money(a.amountCents, from, to), a.mode, a.externalTransferId,
                )
            }.getOrNull()
        }
        // Plans and rules are rebuilt but never dropped.
        val newPlans = plans.map { it.copy(plannedCents = money(it.plannedCents, from, to)) }
        val newRules = recurringRules.map {
            it.copy(previousCents = money(it.previousCents, from, to), newCents = money(it.newCents, from, to))
        }
        return Ledger(newDecisions, newGoals, newAllocations, newPlans, newRules)
    }
}
