/*
 * Computes the diff-count milestones for the upgrade prompt.
 */
package com.telvovia.domain

/** Regular-upgrade nudge decision. Turned off ([ENABLED]). */
object UpgradeNudge {
    /** Master switch. */
    const val ENABLED: Boolean = false

    /** Diff counts of the first milestones, ascending. */
    val FIRST_MILESTONES: List<Int> = listOf(3, 10)

    /** From here, a milestone every `REPEAT_EVERY` diffs. */
    const val REPEAT_FROM = 25
    const val REPEAT_EVERY = 15

    /** Latest milestone at or below a diff count. */
    fun latestMilestone(atOrBelow: Int): Int? = when {
        // Counts below the first milestone have none; counts from 3 to 24 take the largest listed
        // milestone, so 12 gives 10.
        atOrBelow < FIRST_MILESTONES[0] -> null
        // From REPEAT_FROM on, the count rounds down to a step of REPEAT_EVERY: 47 gives 25 + (22
        // / 15) * 15 = 40.
        atOrBelow >= REPEAT_FROM -> REPEAT_FROM + ((atOrBelow - REPEAT_FROM) / REPEAT_EVERY) * REPEAT_EVERY
        else -> FIRST_MILESTONES.last { it <= atOrBelow }
    }

    /** The milestone to ask at now, if any; always null while the nudge is disabled. */
    fun milestoneDue(diffCount: Int, lastAskedMilestone: Int): Int? = null
}
