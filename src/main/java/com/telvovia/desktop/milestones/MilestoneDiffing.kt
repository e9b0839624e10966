package com.telvovia.desktop.milestones

import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.domain.Decision
import com.telvovia.domain.MilestoneTimeline

/**
 * Finds the milestones reached with [newlyReached]'s `after` decisions that were
 * not already reached with the `before` decisions, reusing the core milestone rules.
 */
object MilestoneDiffing {

    fun newlyReached(
        before: List<Decision>,
        after: List<Decision>,
        minorUnitDigits: Int,
        currencyCode: String? = MoneyFormatting.activeCurrencyCode,
    ): List<MilestoneTimeline.Entry> {
        // Collected into a set so each filter check is a constant-time lookup.
        val beforeKinds = MilestoneTimeline.evaluate(before, minorUnitDigits, currencyCode)
            .reached
            .map { it.milestone.kind }
            .toSet()
        return MilestoneTimeline.evaluate(after, minorUnitDigits, currencyCode)
            .reached
            .filter { it.milestone.kind !in beforeKinds }
    }
}
