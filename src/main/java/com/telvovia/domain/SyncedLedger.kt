package com.telvovia.domain

import java.time.Instant

/**
 * The ledger as it travels between a person's devices: every record kind as [LedgerEntry] lists,
 * so two copies merge per id by [LedgerMerge]. A missing kind is an empty list.
 */
data class SyncedLedger(
    val decisions: List<LedgerEntry<Decision>> = emptyList(),
    val goals: List<LedgerEntry<Goal>> = emptyList(),
    val allocations: List<LedgerEntry<Allocation>> = emptyList(),
    val plans: List<LedgerEntry<Plan>> = emptyList(),
    val recurringRules: List<LedgerEntry<RecurringRule>> = emptyList(),
) {
    /** The records without their sync metadata: the bare records, as the app holds them. */
    val state: CurrencyRescale.Ledger
        get() = CurrencyRescale.Ledger(
            decisions.map { it.record },
            goals.map { it.record },
            allocations.map { it.record },
            plans.map { it.record },
            recurringRules.map { it.record },
        )

    /**
     * This ledger re-stamped with the app's current records: an unchanged record keeps its entry,
     * a new or edited one is stamped [at]/[by], and a record the app no longer holds is dropped.
     */
    fun stamped(
        decisions: List<Decision>,
        goals: List<Goal>,
        allocations: List<Allocation>,
        plans: List<Plan>,
        recurringRules: List<RecurringRule>,
        at: Instant,
        by: String,
    ): SyncedLedger = SyncedLedger(
        LedgerMerge.restamp(this.decisions, decisions, { it.id }, at, by),
        LedgerMerge.restamp(this.goals, goals, { it.id }, at, by),
        LedgerMerge.restamp(this.allocations, allocations, { it.id }, at, by),
        LedgerMerge.restamp(this.plans, plans, { it.id }, at, by),
        LedgerMerge.restamp(this.recurringRules, recurringRules, { it.id }, at, by),
    )

    companion object {
        /** Each kind merged on its own, newest write per id winning (see [LedgerMerge.merge]). */
        fun merge(local: SyncedLedger, remote: SyncedLedger): SyncedLedger = SyncedLedger(
            LedgerMerge.merge(local.decisions, remote.decisions),
            LedgerMerge.merge(local.goals, remote.goals),
            LedgerMerge.merge(local.allocations, remote.allocations),
            LedgerMerge.merge(local.plans, remote.plans),
            LedgerMerge.merge(local.recurringRules, remote.recurringRules),
        )
    }
}
