/*
 * Keeps one process-wide onboarding session: enter stores the step, its name and its start time,
 * end clears the step, and leftApp turns a session that is still open into a single drop-off event
 * sent through sink.
 */
package com.telvovia.desktop.support

/**
 * Tracks whether the user is still inside onboarding and reports a drop-off if they leave the app.
 * The event carries only the step index, the step name and the time spent in the flow.
 */
object OnboardingSession {
    private var page: Int? = null
    private var name: String = ""
    private var startedAt: Long = 0L
    private val reported = mutableSetOf<Int>()
    /**
     * Defaults to Stats.record and can be replaced within the module to capture events instead.
     */
    internal var sink: (String, Map<String, String>) -> Unit = { e, p -> Stats.record(e, p) }

    /** Call when onboarding begins at a given step. */
    fun enter(page: Int, name: String, startedAt: Long) {
        this.page = page
        this.name = name
        this.startedAt = startedAt
    }

    /** Call when onboarding completes. Clears tracking. */
    fun end() {
        page = null
    }

    internal fun resetForTest() {
        page = null
        reported.clear()
    }

    /**
     * Call when the app leaves the foreground (or is about to exit). If onboarding is still in
     * progress and hasn't been reported yet, records a drop-off event with the step the user left at
     * and how long they were in the flow. At most one event per step.
     */
    fun leftApp(now: Long = System.currentTimeMillis()) {
        val p = page ?: return
        // add returns false for a step that was already reported, so each step reports once; end
        // does not clear this set, and only resetForTest does.
        if (!reported.add(p)) return
        // A stay of 90,500 ms gives 90, and a start time later than now gives 0.
        val secs = ((now - startedAt) / 1000).coerceIn(0, 86_400)
        sink(
            "onboarding_left_app",
            mapOf(
                "step" to minOf(p + 1, 11).toString(),
                "step_name" to name,
                "secs" to secs.toString(),
            ),
        )
    }
}
