package com.telvovia.domain

/**
 * What the Home check-in card shows: a waiting-for-you card for due plans, a countdown to
 * the next scheduled plan (only when the countdown is enabled), or nothing. Waiting always
 * wins.
 */
sealed class HomeCheckIn {
    data class Waiting(val plans: List<Plan>) : HomeCheckIn()
    data class Countdown(val plan: Plan) : HomeCheckIn()
    object None : HomeCheckIn()

    companion object {
        /**
         * Pure choice logic — the caller computes the waiting plans and the next scheduled plan.
         */
        fun choose(
            waitingPlans: List<Plan>,
            nextScheduledPlan: Plan?,
            showCountdownEnabled: Boolean,
        ): HomeCheckIn = when {
            // Due plans are checked first, so they hide the countdown even when it is enabled.
            waitingPlans.isNotEmpty() -> Waiting(waitingPlans)
            // If the countdown is disabled or there is no next plan, the result is None.
            showCountdownEnabled && nextScheduledPlan != null -> Countdown(nextScheduledPlan)
            else -> None
        }
    }
}
