package com.telvovia.domain

import java.time.Instant

/**
 * One logged spending decision: what the user would have spent (baseline), what they actually
 * spent, and the diff they kept. The period keys are stamped once, in the user's calendar at the
 * time of logging, so later calendar changes never move a decision between weeks.
 *
 * With ConsistentCopyVisibility, copy() is as private as the constructor: a new decision goes
 * through [create] and its checks, and a stored one comes back unchanged through [restore].
 */
@ConsistentCopyVisibility
data class Decision private constructor(
    val id: String,
    val occurredAt: Instant,
    val dayKey: DayKey,
    val weekKey: WeekKey,
    val monthKey: MonthKey,
    val kind: DecisionKind,
    val label: String?,
    val categoryKey: String?,
    val baselineCents: Money,
    val actualCents: Money,
    /** baseline − actual, fixed when the decision is created. */
    val diffCents: Money,
    val baselineSource: BaselineSource,
    val actualSource: ActualSource,
    val confidence: Confidence?,
    val note: String?,
    val options: List<DecisionOption>,
    /** The recurring rule this decision was materialised from; null for a hand-logged one. */
    val recurringRuleId: String?,
    /** Set when the decision is soft-deleted; the tombstone stays in the ledger. */
    val deletedAt: Instant?,
) {
    companion object {
        /**
         * A new decision. The diff is baseline − actual and must be positive: the baseline must be
         * above zero, the actual may not be negative, and an actual that reaches the baseline is
         * not a diff. The kind follows from the inputs: a rule link makes it REDUCED_RECURRING,
         * nothing spent makes it SKIPPED, a chosen alternative makes it SWAPPED, else SPENT_LESS.
         */
        fun create(
            id: String,
            occurredAt: Instant,
            calendar: UserCalendar,
            label: String?,
            categoryKey: String?,
            baselineCents: Money,
            actualCents: Money,
            baselineSource: BaselineSource,
            actualSource: ActualSource,
            confidence: Confidence? = null,
            note: String? = null,
            options: List<DecisionOption> = emptyList(),
            recurringRuleId: String? = null,
        ): Decision {
            if (baselineCents <= Money.zero) throw DecisionConstructionError.BaselineNotPositive
            if (actualCents < Money.zero) throw DecisionConstructionError.ActualNegative
            // Planned 1200 and spent 1200 (or more) keeps nothing, so there is nothing to log.
            if (actualCents >= baselineCents) throw DecisionConstructionError.NotADiff

            val kind = when {
                recurringRuleId != null -> DecisionKind.REDUCED_RECURRING
                actualCents == Money.zero -> DecisionKind.SKIPPED
                options.any { it.role == DecisionOptionRole.CHOSEN } -> DecisionKind.SWAPPED
                else -> DecisionKind.SPENT_LESS
            }
            return Decision(
                id = id,
                occurredAt = occurredAt,
                dayKey = PeriodKeys.dayKey(occurredAt, calendar),
                weekKey = PeriodKeys.weekKey(occurredAt, calendar),
                monthKey = PeriodKeys.monthKey(occurredAt, calendar),
                kind = kind,
                label = label,
                categoryKey = categoryKey,
                baselineCents = baselineCents,
                actualCents = actualCents,
                diffCents = baselineCents - actualCents,
                baselineSource = baselineSource,
                actualSource = actualSource,
                confidence = confidence,
                note = note,
                options = options,
                recurringRuleId = recurringRuleId,
                deletedAt = null,
            )
        }

        /**
         * Rebuilds a stored or synced decision exactly as it was written: nothing is checked or
         * derived again, so the stored keys, kind and diff survive a round trip.
         */
        fun restore(
            id: String,
            occurredAt: Instant,
            dayKey: DayKey,
            weekKey: WeekKey,
            monthKey: MonthKey,
            kind: DecisionKind,
            label: String?,
            categoryKey: String?,
            baselineCents: Money,
            actualCents: Money,
            diffCents: Money,
            baselineSource: BaselineSource,
            actualSource: ActualSource,
            confidence: Confidence?,
            note: String?,
            options: List<DecisionOption>,
            recurringRuleId: String?,
            deletedAt: Instant?,
        ): Decision = Decision(
            id, occurredAt, dayKey, weekKey, monthKey, kind, label, categoryKey,
            baselineCents, actualCents, diffCents, baselineSource, actualSource,
            confidence, note, options, recurringRuleId, deletedAt,
        )
    }
}
