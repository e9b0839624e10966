/*
 * Models each feedback-prompt event as one case of a sealed interface, so an exhaustive when must
 * handle all of them; most cases carry the Instant they happened.
 */
package com.telvovia.domain

import java.time.Instant

sealed interface FeedbackPromptOutcome {
    data class Observed(
        val loggedDiffCount: Int,
        val now: Instant,
    ) : FeedbackPromptOutcome

    data class Shown(
        val now: Instant,
    ) : FeedbackPromptOutcome

    data class PushTapped(
        val now: Instant,
    ) : FeedbackPromptOutcome

    data class NoThanks(
        val now: Instant,
    ) : FeedbackPromptOutcome

    data class Sent(
        val now: Instant,
    ) : FeedbackPromptOutcome

    /**
     * SendFailed and PushScheduled are singletons carrying no time.
     */
    data object SendFailed : FeedbackPromptOutcome

    data object PushScheduled : FeedbackPromptOutcome

    data class UpgradePageSeen(
        val now: Instant,
    ) : FeedbackPromptOutcome
}
