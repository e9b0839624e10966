/*
 * Counts app usage from a snapshot of decisions after dropping deleted ones. It also normalizes
 * stored reference strings.
 */
package com.telvovia.domain

/**
 * How much the app has actually been *used*, measured from the decisions
 * logged so far.
 *
 * - [daysActive]: distinct local days that have at least one decision.
 * - [diffsLogged]: total decisions (excludes only deleted ones).
 *
 * Pure: [from] takes an immutable snapshot. Deleted decisions contribute to
 * neither count.
 */
data class PurchaseUsage(val daysActive: Int, val diffsLogged: Int) {

    companion object {
        fun from(decisions: List<Decision>): PurchaseUsage {
            // An empty list, or one where every decision is deleted, yields 0 and 0.
            val live = decisions.filter { it.deletedAt == null }
            // Three live decisions spread over two distinct dayKey values give daysActive 2 and
            // diffsLogged 3.
            return PurchaseUsage(
                daysActive = live.map { it.dayKey }.toSet().size,
                diffsLogged = live.size,
            )
        }

        /**
         * Normalizes a stored reference by stripping a leading `lifetime:`
         * prefix; other values are returned unchanged.
         */
        fun reference(stored: String): String = stored.removePrefix("lifetime:")
    }
}
