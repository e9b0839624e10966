/*
 * Models a pre-committed check-in with an amount in cents, check-in and expiry times, and optional
 * answer, category, goal and recurrence links. When a plan is answered, resolvedForAnswer merges
 * the caller's category and goal with the plan's own into PlanAnswerTags. A non-null caller value
 * wins, so a caller can't clear a plan's tag by passing null. A recurring occurrence is identified
 * by its templateId and occurrenceKey together.
 */
package com.telvovia.domain

/**
 * A plan: a future moment you've pre-committed to revisiting. When the
 * check-in time comes, the plan is answered and that answer is linked back
 * to a [Decision].
 *
 * Money is exact integer cents. Times are UTC epoch millis.
 *
 * [kind] splits plans into SPEND and HABIT; only a SPEND plan expires and
 * counts toward the pending spend count.
 */
data class Plan(
    /** Stable identity. */
    val id: String,
    /** Free-text description of what's planned. */
    val label: String,
    /** Planned spend in cents. */
    val plannedCents: Money,
    /** When to pause and answer the question (UTC epoch millis). */
    val checkInAtMillis: Long,
    /** When an unanswered check-in lapses on its own (UTC epoch millis). */
    val expiresAtMillis: Long,
    /** When the check-in was answered; null while unanswered. */
    val answeredAtMillis: Long? = null,
    /** The Decision this check-in was written back as. */
    val decisionId: String? = null,
    /** SPEND or HABIT. */
    val kind: PlanKind = PlanKind.SPEND,
    /**
     * The expense category this check-in is expected to land in, as a budget
     * category key; null for uncategorized.
     */
    val categoryKey: String? = null,
    /**
     * The savings goal this plan funds, as the stable goal id; null for a
     * plan that isn't goal-tied.
     */
    val goalId: String? = null,
    /**
     * The recurrence rule behind a series plan; null for an ordinary one-off.
     */
    val recurrence: Recurrence? = null,
    /**
     * The series this occurrence came from, as its template plan id; null
     * for a one-off.
     */
    val templateId: String? = null,
    /**
     * The recurrence key this occurrence represents. Paired with [templateId]
     * it identifies one occurrence. Null for a one-off plan.
     */
    val occurrenceKey: String? = null,
) {
    /** Resolves the tags stamped on the written decision: caller overrides win,
     *  otherwise the plan's own tags carry through, else untagged. */
    fun resolvedForAnswer(categoryKey: String? = null, goalId: String? = null): PlanAnswerTags =
        PlanAnswerTags(
            categoryKey = categoryKey ?: this.categoryKey,
            goalId = goalId ?: this.goalId,
        )

    /**
     * generatedId joins the pair with "@", so template "t1" and key "k3" give "t1@k3". Rebuilding
     * the same occurrence always reproduces that id, so it can be matched against a plan already
     * stored.
     */
    companion object {
        /**
         * The deterministic id of a generated recurrence occurrence —
         * `"$templateId@$occurrenceKey"`. The same template and key always
         * yield the same id.
         */
        fun generatedId(templateId: String, occurrenceKey: String): String =
            "$templateId@$occurrenceKey"
    }
}
