package com.telvovia.desktop.support

import com.telvovia.domain.Plan
import com.telvovia.domain.PlanKind
import com.telvovia.domain.PlanState
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Tells the app to show a native notification whenever a plan is WAITING and has not been
 * announced yet. The plans are polled in a loop.
 *
 * A plan is announced once. Without that, a still-open check-in would renotify on every tick.
 */
class CheckInNotifier(
    /** Notification title. */
    private val titleText: String = "Keep the Diff",
    /** The body, with one `%1$s` slot for the plan's label. */
    private val bodyTemplate: String = "How did %1\$s go?",
    /** The body used for a THINKING check-in, with one `%1$s` slot for the plan's label. */
    private val thinkingTemplate: String = "Still want %1\$s?",
    private val send: suspend (title: String, body: String) -> Unit,
) {
    /**
     * Ids of WAITING plans already sent. announce trims it to the current WAITING set, so a plan
     * that leaves WAITING and later returns is announced again.
     */
    private val announced = mutableSetOf<String>()

    /**
     * Watches [currentPlans] for the life of the containing coroutine. Suspends until the
     * coroutine is cancelled.
     */
    suspend fun run(currentPlans: () -> List<Plan>) {
        while (true) {
            // Waits first, so plans already WAITING at start notify once the tray is up rather than
            // before it can show them; any check-in can lag by up to 30 seconds.
            delay(POLL_INTERVAL_MILLIS)
            announce(currentPlans())
        }
    }

    /** Fires any not-yet-announced check-in in [plans], judged at [nowMillis]. */
    suspend fun announce(plans: List<Plan>, nowMillis: Long = System.currentTimeMillis()) {
        val waiting = plans.filter { PlanState.of(it, nowMillis) == PlanState.WAITING }
        // Forget plans that have closed, so the set does not grow for the life of the app.
        announced.retainAll(waiting.map { it.id }.toSet())
        for (plan in waiting) {
            // add returns false for an id already present, so only a first sighting sends.
            if (announced.add(plan.id)) {
                // A THINKING check-in gets its own wording.
                val body =
                    if (plan.kind == PlanKind.THINKING) {
                        thinkingTemplate.format(Locale.getDefault(), plan.label)
                    } else {
                        bodyTemplate.format(Locale.getDefault(), plan.label)
                    }
                send(titleText, body)
            }
        }
    }

    private companion object {
        /** How often [run] re-checks the plans. */
        const val POLL_INTERVAL_MILLIS = 30_000L
    }
}
