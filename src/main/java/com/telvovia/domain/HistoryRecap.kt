/*
 * Builds the history-header recap from decisions, skipping any whose deletedAt is set.
 */
package com.telvovia.domain

/** History-header recap. */
data class HistoryRecap(val weekCount: Int, val decisionCount: Int, val totalKept: Money) {
    companion object {
        val empty = HistoryRecap(0, 0, Money.zero)
        fun make(decisions: List<Decision>): HistoryRecap {
            val active = decisions.filter { it.deletedAt == null }
            // weekCount counts distinct weekKey values, so three decisions in one week give
            // weekCount 1 and decisionCount 3.
            return HistoryRecap(
                weekCount = active.map { it.weekKey }.toSet().size,
                decisionCount = active.size,
                totalKept = Money.sum(active.map { it.diffCents }),
            )
        }
    }
}
