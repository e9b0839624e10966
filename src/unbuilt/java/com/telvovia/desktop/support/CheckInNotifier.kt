package com.telvovia.desktop.support

import com.telvovia.domain.Plan
import com.telvovia.domain.PlanState
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Posts one OS notification when a planned spend enters WAITING, asking for its outcome.
 *
 * Fires exactly once per spend, re-armed if it leaves WAITING; [announced] remembers which spends
 * have already been notified.
 */
class CheckInNotifier(
    private val titleText: String = "Keep the Diff",
    private val bodyTemplate: String = "How did %1\$s go?",
    private val send: (title: String, body: String) -> Unit
) {

    /**
     * Held in memory only, so after a restart spends already in WAITING are notified again.
     */
    private val announced = mutableSetOf<String>()

    /** Polls indefinitely. */
    suspend fun run(currentPlans: () -> List<Plan>) {
        // Never returns normally; it ends only when the coroutine is cancelled during delay.
        while (true) {
            announce(currentPlans())
            delay(POLL_INTERVAL_MILLIS)
        }
    }

    /**
     * Duplicate ids in plans produce a single notification, because the second add returns false.
     */
    fun announce(plans: List<Plan>, nowMillis: Long = System.currentTimeMillis()) {
        val waiting = plans.filter { PlanState.of(it, nowMillis) == PlanState.WAITING }
        // A spend that has left WAITING is forgotten so a re-entry notifies again.
        announced.retainAll(waiting.map { it.id }.toSet())
        for (plan in waiting) {
            // add returns false for an id already announced, so only its first sighting sends.
            if (announced.add(plan.id)) {
                send(titleText, String.format(Locale.getDefault(), bodyTemplate, plan.label))
            }
        }
    }

    private companion object {
        const val POLL_INTERVAL_MILLIS = 30_000L
    }
}
