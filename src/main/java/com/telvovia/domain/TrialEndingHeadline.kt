/*
 * Picks a trial-ending headline from the user's totals by checking conditions in a fixed priority
 * order.
 */
package com.telvovia.domain

/** Which headline the trial-ending nudge shows. */
enum class TrialEndingHeadline {
    GOAL_PROGRESS, KEPT_AND_COUNT, LATEST_DIFF, SET_UP, NOTHING_LOGGED;

    companion object {
        fun choose(
            goalKeptCents: Long?,
            keptCents: Long,
            diffCount: Int,
            latestDiffCents: Long?,
            setUpCount: Int,
        ): TrialEndingHeadline = when {
            // The first match wins: a positive goal amount beats every other headline, and a null
            // or zero amount falls through.
            goalKeptCents != null && goalKeptCents > 0 -> GOAL_PROGRESS
            keptCents > 0 && diffCount > 0 -> KEPT_AND_COUNT
            latestDiffCents != null && latestDiffCents > 0 -> LATEST_DIFF
            setUpCount > 0 -> SET_UP
            else -> NOTHING_LOGGED
        }
    }
}
