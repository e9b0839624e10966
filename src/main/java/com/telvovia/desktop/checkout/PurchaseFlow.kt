/*
 * Records which post-purchase tasks (review, email) are done and which offer screen is up, and
 * turns each user action into a FlowStep telling the caller to stay or finish. Every action
 * changes the shared onSure, onAttach and attachHandled flags, so the panel re-reads sure,
 * doneWord and the flags after each call. These methods never leave onSure and onAttach set
 * together.
 */
package com.telvovia.desktop.checkout

/**
 * The purchase-completion state machine: the purchaser may finish only the review (or only the
 * email), so instead of bouncing straight back they get one "Are you sure?" offer naming the
 * missing item; "Not now" then dismisses. Completing the *last* item on the sure screen auto-dismisses.
 *
 * When [attachNeeded], completion first offers to attach the purchase to the account — Accept /
 * Maybe later / Back — and only [attachDone] or "Maybe later" on that offer finishes. Otherwise the
 * flow finishes straight away.
 *
 * Pure logic (no Compose); the panel renders what it says.
 */
class PurchaseFlow(
    reviewDone: Boolean = false,
    emailDone: Boolean = false,
    /** Offer to attach the purchase to the account. */
    val attachNeeded: Boolean = false,
) {
    var reviewDone = reviewDone
        private set

    var emailDone = emailDone
        private set

    /** Showing the "Are you sure?" one-chance offer. */
    var onSure = false
        private set

    /** Showing the "Attach to your account?" offer; the attach itself runs in [attachStep]. */
    var onAttach = false
        private set

    /** The offer was resolved — never offered a second time. */
    private var attachHandled = false

    val allDone get() = reviewDone && emailDone

    /** The offer while on the sure screen, or null (also once both are done). */
    val sure: AreYouSure? get() = if (onSure) askFor(reviewDone, emailDone) else null

    /** The done-state word: both, review, email or none. */
    val doneWord: String
        get() = when {
            reviewDone && emailDone -> "both"
            reviewDone -> "review"
            emailDone -> "email"
            else -> "none"
        }

    /**
     * Resolve a completed step. With the attachment needed and not yet handled this offers it —
     * otherwise finishing right away.
     */
    private fun finishOrAttach(): FlowStep = if (attachNeeded && !attachHandled) {
        onSure = false
        onAttach = true // offer the attachment; attach itself runs in [attachStep]
        FlowStep.STAY
    } else {
        FlowStep.FINISH
    }

    /** The close button: shows the sure offer while incomplete, or resolves once all is done. */
    fun close(): FlowStep = when {
        onSure || onAttach -> FlowStep.STAY // offers ignore the close button
        // Trace: with both done and attachNeeded, the first close sets onAttach and returns STAY;
        // further closes are ignored until maybeLater or attachDone returns FINISH.
        allDone -> finishOrAttach()
        else -> {
            // With a task left, close opens the sure offer instead of finishing; from there only
            // maybeLater, back or the last task completing moves on.
            onSure = true
            FlowStep.STAY
        }
    }

    /** "Not now" on the sure screen → finish (or the attach offer); on the attach offer → finish without attaching. */
    fun maybeLater(): FlowStep = if (onSure) {
        // Not now on the sure offer still goes through finishOrAttach, so a missing task does not
        // skip the attach offer.
        finishOrAttach()
    } else if (onAttach) { attachHandled = true; FlowStep.FINISH } else close()

    /** "Go back" → leaves either offer, changing nothing else. */
    fun back(): FlowStep {
        // attachHandled is left as is, so after backing out of the attach offer the next
        // completion offers it again.
        onSure = false
        onAttach = false
        return FlowStep.STAY
    }

    /** Marks the attachment handled so a later completion never offers it again. */
    fun attachSucceeded() {
        // Unlike attachDone this leaves onAttach set and returns no step, so the offer screen
        // stays up until attachDone, maybeLater or back.
        attachHandled = true
    }

    /** Any attach outcome while the offer is up finishes the flow. */
    fun attachDone(): FlowStep {
        attachHandled = true
        onAttach = false
        return FlowStep.FINISH
    }

    /** A review submitted. Completing the last step while "sure" auto-dismisses. */
    fun reviewSent(): FlowStep {
        reviewDone = true
        // Off the sure screen, completing even the last task only records it and returns STAY; the
        // next close then resolves.
        return if (onSure && allDone) finishOrAttach() else FlowStep.STAY
    }

    /** A licence email sent. Completing the last step while "sure" auto-dismisses. */
    fun emailSent(): FlowStep {
        emailDone = true
        return if (onSure && allDone) finishOrAttach() else FlowStep.STAY
    }

    companion object {
        /** The "Are you sure?" offer for which item/s remain; null when nothing is missing. */
        fun askFor(reviewDone: Boolean, emailDone: Boolean): AreYouSure? =
            when {
                // Both done gives null, so sure is null when everything is complete even if onSure
                // is still set, as happens when finishOrAttach finishes without clearing it.
                reviewDone && emailDone -> null
                reviewDone -> AreYouSure.EMAIL_ONLY
                emailDone -> AreYouSure.REVIEW_ONLY
                else -> AreYouSure.NEITHER
            }
    }
}
