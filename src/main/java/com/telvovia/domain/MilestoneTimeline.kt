package com.telvovia.domain

import java.time.Instant

/**
 * Milestones from the decisions alone: walking the live decisions oldest first, a milestone is
 * reached by the decision whose kept total (sum of diffs) or count first meets its threshold.
 * Nothing is stored, so deleting decisions can un-reach a milestone.
 */
object MilestoneTimeline {
    /** A milestone with its threshold in the evaluated currency. */
    data class Milestone(val kind: MilestoneKind, val threshold: MilestoneAchievement)

    /** A reached milestone and when the decision that reached it happened. */
    data class Entry(val milestone: Milestone, val occurredAt: Instant)

    /** Where the person stands against the next milestone of one measure. */
    data class Progress(
        val kind: MilestoneKind,
        val current: MilestoneAchievement,
        val threshold: MilestoneAchievement,
    )

    /**
     * @property reached oldest first.
     * @property nextMoney the first kept milestone not yet reached; null once all are.
     * @property nextCount the first count milestone not yet reached; null once all are.
     */
    data class Result(val reached: List<Entry>, val nextMoney: Progress?, val nextCount: Progress?)

    /** Kept milestones in whole major units, ascending. */
    private val keptMajor = listOf(
        MilestoneKind.KEPT_100 to 100L, MilestoneKind.KEPT_500 to 500L, MilestoneKind.KEPT_1000 to 1000L,
    )

    /** Count milestones, ascending. */
    private val counts = listOf(
        MilestoneKind.TEN_DECISIONS to 10, MilestoneKind.TWENTY_FIVE_DECISIONS to 25,
        MilestoneKind.FIFTY_DECISIONS to 50, MilestoneKind.ONE_HUNDRED_DECISIONS to 100,
    )

    /**
     * Evaluates [decisions] (tombstones skipped) with money thresholds scaled to [minorUnitDigits]
     * and [currencyCode]'s [CurrencyMagnitude.majorScale], the same amounts the wording names.
     */
    fun evaluate(decisions: List<Decision>, minorUnitDigits: Int, currencyCode: String?): Result {
        var unit = CurrencyMagnitude.majorScale(currencyCode)
        repeat(minorUnitDigits) { unit *= 10 }
        val money = keptMajor.map { (kind, major) ->
            Milestone(kind, MilestoneAchievement.Kept(Money(major * unit)))
        }
        val count = counts.map { (kind, n) -> Milestone(kind, MilestoneAchievement.Decisions(n)) }

        val reached = mutableListOf<Entry>()
        var kept = 0L
        var logged = 0
        var nextMoney = 0
        var nextCount = 0
        for (decision in decisions.filter { it.deletedAt == null }.sortedBy { it.occurredAt }) {
            kept += decision.diffCents.cents
            logged += 1
            while (nextMoney < money.size && kept >= money[nextMoney].keptCents()) {
                reached += Entry(money[nextMoney++], decision.occurredAt)
            }
            while (nextCount < count.size && logged >= count[nextCount].decisionCount()) {
                reached += Entry(count[nextCount++], decision.occurredAt)
            }
        }
        return Result(
            reached = reached,
            nextMoney = money.getOrNull(nextMoney)?.let {
                Progress(it.kind, MilestoneAchievement.Kept(Money(kept)), it.threshold)
            },
            nextCount = count.getOrNull(nextCount)?.let {
                Progress(it.kind, MilestoneAchievement.Decisions(logged), it.threshold)
            },
        )
    }

    private fun Milestone.keptCents(): Long = (threshold as MilestoneAchievement.Kept).money.cents

    private fun Milestone.decisionCount(): Int = (threshold as MilestoneAchievement.Decisions).count
}
