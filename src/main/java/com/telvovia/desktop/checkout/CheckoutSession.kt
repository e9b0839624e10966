package com.telvovia.desktop.checkout

import com.telvovia.desktop.support.JourneyReporter
import com.telvovia.domain.UsageStats
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.select

/**
 * The measurement session for one checkout journey: records each step once, tagged with `page`
 * and `option`, runs the load-waiting race, and decides what a closing event means.
 */
class CheckoutSession(
    private val launcher: CheckoutLauncher,
    private val stats: CheckoutStats,
    private val page: String,
    private val option: String,
    // Injectable clock, in milliseconds.
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    // Steps already recorded in this session, with their extra values.
    private val sent = HashSet<String>()

    // This is set only on the first open and kept across a reload, so durations run from the
    // earliest window of the session.
    private var windowOpenedAt: Long? = null

    /** True between opening the window and learning its outcome. Confirmation must close it. */
    @Volatile private var windowOpen: Boolean = false

    // Set just before this session closes the window itself (after confirmation or a quiet close),
    // so the close it causes is not read as the user's.
    @Volatile private var closingFromHere: Boolean = false

    // At most one cancel report per session: the user closing the window, or backing out while it
    // is open.
    private var cancelReported: Boolean = false

    /** The journey ended without completing — see [cancelReported]. */
    private fun journeyCancel() {
        // The flag lives outside the sent set because cancels go to JourneyReporter rather than
        // stats. This keeps a back-out followed by the window's Closed outcome to a single report.
        if (cancelReported) return
        cancelReported = true
        JourneyReporter.report("checkout_cancel", plan = option)
    }

    private fun once(event: String, vararg extra: Pair<String, String>) {
        // Deduplicates on the event plus each extra's value, never its key: a failed open with
        // reason "x" is stored as "checkout_window_failed_to_open|x". A second reason therefore
        // records again, while a repeat of the same reason is dropped.
        if (!sent.add(event + extra.joinToString("") { "|${it.second}" })) return
        // Extras come after page and option in the map sum, so an extra with either of those keys
        // would replace that tag.
        stats.record(event, mapOf("page" to page, "option" to option) + extra)
    }

    // With no recorded open, both clock reads fall back to now, so the bucket is taken from a
    // difference of about zero milliseconds.
    private fun sinceOpen(): String = UsageStats.msBucket(now() - (windowOpenedAt ?: now()))

    // --- Starting -----------------------------------------------------------------------------
    fun started() = once("checkout_started")

    // --- The hand-off window ------------------------------------------------------------------

    /** Opens the checkout window and waits for its outcome. */
    suspend fun show(url: String, words: CheckoutWords): CheckoutOutcome {
        // Clears any earlier quiet close, so a user closing this new window is still counted as
        // the user's.
        closingFromHere = false
        val steps = object : CheckoutSteps {
            // Unlike load, nothing waits here for the window to show; show only needs the final
            // outcome from start.
            override fun windowOpened() { windowOpen = true; if (windowOpenedAt == null) windowOpenedAt = now(); once("checkout_window_opened") }
            override fun failedToOpen(reason: FailedToOpen) = once("checkout_window_failed_to_open", "reason" to reason.word)
            override fun browserFallback(reason: FailedToOpen) = once("checkout_browser_fallback", "reason" to reason.word)
        }
        // start is awaited directly, and its outcome goes through finish to decide whether the
        // close was the user's.
        return finish(launcher.start(url, words, steps))
    }

    /** The checkout was opened in the browser again. */
    fun browserReopened() = once("checkout_browser_reopened")

    // --- Loading a retry ---------------------------------------------------------------------

    /** Reload taps, read while the reload offer is up. */
    private val reloads = Channel<Unit>(Channel.CONFLATED)

    /** The thank-you screen appeared. */
    fun thankYouShown() = once("checkout_thank_you_shown")
    /** They chose to reload. */
    fun reloadTapped() {
        // Only the first tap is recorded, but every tap is passed on.
        once("checkout_reload_tapped")
        // On a conflated channel, trySend never suspends, and several taps collapse into one
        // pending value.
        reloads.trySend(Unit)
    }

    /**
     * Loads the checkout in a window and waits for it to show, offering one reload and falling
     * back to the browser when the window does not show in time.
     */
    suspend fun load(
        url: String,
        words: CheckoutWords,
        timing: LoadTiming = LoadTiming(),
        onPhase: (LoadPhase) -> Unit,
    ): CheckoutOutcome = coroutineScope {
        // Same reset as in show, so a quiet close from an earlier attempt cannot hide this one's
        // user close.
        closingFromHere = false
        once("checkout_loading_shown")

        // The loop runs at most twice: the first attempt and one reload. Every other path returns.
        var retrying = false
        while (true) {
            onPhase(if (retrying) LoadPhase.RETRYING else LoadPhase.LOADING)

            // A fresh signal for each attempt, so an open from the discarded window cannot mark
            // the replacement as shown.
            val shown = CompletableDeferred<Unit>()
            // The window itself: marks the page as shown once it opens, and ends with its outcome.
            val window = async {
                launcher.start(url, words, object : CheckoutSteps {
                    override fun windowOpened() {
                        windowOpen = true
                        if (windowOpenedAt == null) windowOpenedAt = now()
                        once("checkout_window_opened")
                        shown.complete(Unit)
                    }
                    override fun failedToOpen(reason: FailedToOpen) = once("checkout_window_failed_to_open", "reason" to reason.word)
                    override fun browserFallback(reason: FailedToOpen) = once("checkout_browser_fallback", "reason" to reason.word)
                })
            }

            // The first attempt waits reloadAfterMs before offering a reload; the retry waits
            // browserAfterMs before handing over to the browser.
            val after = if (retrying) timing.browserAfterMs else timing.reloadAfterMs
            // Reload taps are not read during plain loading, so a tap stays buffered in the
            // channel until the offer.
            val stage = waitForStage(shown, window, after, withReload = false)
            if (stage == Stage.LOADED) return@coroutineScope loaded(onPhase, window)
            // The window has already ended: one that would not start goes to the browser, a failed
            // load falls through, anything else is the outcome.
            if (window.isCompleted) {
                // The window has already completed, so this await returns at once. A timeout skips
                // this block entirely and leaves the window running.
                when (val ended = window.await()) {
                    CheckoutOutcome.Unavailable -> return@coroutineScope toBrowser(window, url, onPhase, FailedToOpen.WOULD_NOT_START)
                    // A failed load continues on to the retry check or the reload offer below.
                    CheckoutOutcome.Failed -> Unit
                    else -> return@coroutineScope finish(ended)
                }
            }

            // Already the second attempt: the reload is spent, so this one leads to the browser.
            if (retrying) {
                // A window that has ended means the page failed; one still running means it timed
                // out.
                return@coroutineScope toBrowser(
                    window, url, onPhase,
                    if (window.isCompleted) FailedToOpen.PAGE_FAILED else FailedToOpen.LOAD_TIMEOUT,
                )
            }

            // Offer a reload; the browser takes over if it is not taken in time.
            onPhase(LoadPhase.RELOAD_OFFERED)
            // The phase is reported on every offer, but the offer is recorded only the first time.
            once("checkout_reload_offered")
            // Shown, ended, and a reload tap now race for up to browserAfterMs; a window that has
            // already ended stays out of the race, so the offer is not dropped at once.
            when (waitForStage(shown, if (window.isCompleted) CompletableDeferred<CheckoutOutcome>() else window, timing.browserAfterMs, withReload = true)) {
                Stage.LOADED -> return@coroutineScope loaded(onPhase, window)
                // A tap falls through to closing this window and starting a second attempt.
                Stage.RELOAD -> Unit
                // The wait timed out or the window ended.
                else -> return@coroutineScope toBrowser(
                    window, url, onPhase,
                    if (window.isCompleted) FailedToOpen.PAGE_FAILED else FailedToOpen.LOAD_TIMEOUT,
                )
            }

            // One more chance: take down the window that did not load before building its
            // replacement, so they never see two loading screens at once. The new attempt gets a
            // fresh readiness signal.
            closeWindowAndWait(window)
            // The next pass reports RETRYING and uses the browser timeout.
            retrying = true
        }
        // The loop is left only through the returns above. This call, typed Nothing, supplies the
        // block's required result.
        error("unreachable")
    }

    /** What ended a wait for the window. */
    private enum class Stage { LOADED, ENDED, RELOAD, TIMEOUT }

    /**
     * Waits up to [ms] for the window to show, to end, or — when [withReload] — for a reload tap.
     * Shown wins ties; no answer in time is [Stage.TIMEOUT].
     */
    private suspend fun waitForStage(
        shown: CompletableDeferred<Unit>,
        window: Deferred<CheckoutOutcome>,
        ms: Long,
        withReload: Boolean,
    ): Stage = withTimeoutOrNull(ms) {
        // select prefers the first clause that is ready, which is what makes shown win over an
        // ended window.
        select<Stage> {
            shown.onAwait { Stage.LOADED }
            window.onAwait { Stage.ENDED }
            if (withReload) reloads.onReceive { Stage.RELOAD }
        }
    } ?: Stage.TIMEOUT

    /** Closes the window and continues the checkout in the browser. */
    private suspend fun toBrowser(
        window: Deferred<CheckoutOutcome>,
        url: String,
        onPhase: (LoadPhase) -> Unit,
        reason: FailedToOpen,
    ): CheckoutOutcome {
        // The window is closed before the browser opens, so the two are never on screen together.
        closeWindowAndWait(window)
        // These are deduplicated per reason, so the step callbacks may already have recorded the
        // same values.
        once("checkout_window_failed_to_open", "reason" to reason.word)
        once("checkout_browser_fallback", "reason" to reason.word)
        launcher.openBrowser(url)
        onPhase(LoadPhase.BROWSER)
        return CheckoutOutcome.OpenedInBrowser
    }

    private suspend fun loaded(onPhase: (LoadPhase) -> Unit, window: Deferred<CheckoutOutcome>): CheckoutOutcome {
        onPhase(LoadPhase.SHOWN)
        // Waits for the window's own ending, such as a close or completion, and reads it through
        // finish.
        return finish(window.await())
    }

    /**
     * Closes the current window and waits for its job to settle before a replacement is built: the
     * job exits when it sees the window close, but bound the wait so a wedged window cannot hold
     * the load forever. `finish` is not run, so the close is not mistaken for cancellation.
     */
    private suspend fun closeWindowAndWait(window: Deferred<CheckoutOutcome>) {
        launcher.close()
        // The wait is bounded at 2000 ms; after that the job is cancelled instead of awaited.
        val settled = withTimeoutOrNull(2_000L) { window.await() }
        if (settled == null) {
            window.cancel()
        }
        // Clearing this means a later finish or backedOut will not count this window as open.
        windowOpen = false
    }

    // --- Reviewing ---------------------------------------------------------------------------
    fun starsTapped() = once("checkout_stars_tapped")
    fun reviewLinkTapped() = once("checkout_review_link_tapped")
    fun reviewPageOpened() = once("checkout_review_page_opened")
    // Sent and not-sent are recorded separately, since each has its own value.
    fun reviewPageClosed(sent: Boolean) = once("checkout_review_page_closed", "result" to if (sent) "sent" else "not_sent")

    // --- Emailing ----------------------------------------------------------------------------
    fun emailTyped() = once("checkout_email_typed")
    fun sendTapped() = once("checkout_send_tapped")
    fun emailSent() = once("checkout_email_sent")
    fun emailSendFailed() = once("checkout_email_send_failed")

    /** "Maybe later", tapped on [screen]. */
    fun maybeLater(screen: String) = once("checkout_maybe_later_tapped", "screen" to screen)

    /** "Close", tapped with [done] telling how far they got. */
    fun closeTapped(done: String) = once("checkout_close_tapped", "done" to done)

    // --- Doubting a choice -------------------------------------------------------------------
    fun areYouSureShown(kind: AreYouSure) = once("checkout_are_you_sure_shown", "kind" to kind.word)
    // Recorded once per kind, like areYouSureShown.
    fun backTapped(kind: AreYouSure) = once("checkout_back_tapped", "kind" to kind.word)
    fun reviewCompletedFromSure() = once("checkout_review_completed_from_sure")
    fun emailCompletedFromSure() = once("checkout_email_completed_from_sure")

    // --- Attaching ---------------------------------------------------------------------------
    fun attachShown() = once("checkout_attach_shown")
    fun attachYesTapped() = once("checkout_attach_yes_tapped")
    fun attachSucceeded() = once("checkout_attach_succeeded")
    fun attachFailed() = once("checkout_attach_failed")
    fun attachMaybeLater() = once("checkout_attach_maybe_later_tapped")
    fun attachBack() = once("checkout_attach_back_tapped")

    // --- Finishing ---------------------------------------------------------------------------
    fun flowFinished(how: String, done: String) = once("checkout_flow_finished", "how" to how, "done" to done)

    // --- Waiting for confirmation ------------------------------------------------------------

    /** The wait for confirmation ran out: close the window quietly and record it. */
    fun timedOut() {
        // The window is closed before recording, and closeQuietly keeps that close from counting
        // as a cancel.
        closeQuietly(); once("checkout_timed_out")
    }

    /** A poll for confirmation failed. */
    fun pollError() = once("checkout_poll_error")

    /** The user backed out: counts as closing the window if it was open, then closes it quietly. */
    fun backedOut() {
        // Only an open window makes backing out a user close.
        if (windowOpen) {
            once("checkout_window_closed_by_user", "ms_bucket" to sinceOpen())
            journeyCancel()
        }
        // closingFromHere now stops finish from recording the resulting Closed outcome again.
        // Dedup alone would miss it, because a later ms bucket gives a different key.
        closeQuietly()
    }

    fun paymentConfirmed() {
        // The close below is ours: a confirmed payment is not a cancellation.
        once("checkout_payment_confirmed_by_server", "ms_bucket" to sinceOpen())
        // Captured before it is cleared, so the after-confirm close is recorded only when a window
        // was actually up.
        val wasOpen = windowOpen
        // Set before close, so a Closed outcome this close produces reaches finish already marked
        // as ours.
        closingFromHere = true
        windowOpen = false
        launcher.close()
        if (wasOpen) once("checkout_window_closed_after_confirm")
    }

    /** Closes the window without counting the close as the user's. */
    fun closeQuietly() {
        // Flags are set before close for the same reason as in paymentConfirmed.
        closingFromHere = true
        windowOpen = false
        launcher.close()
    }

    private fun finish(outcome: CheckoutOutcome): CheckoutOutcome {
        // Reading and clearing the flag together means each window's ending is judged once. A
        // window that was not open, or was closed by closeWindowAndWait, never counts as the
        // user's.
        val open = windowOpen
        windowOpen = false
        when (outcome) {
            // Recorded as reached, but it does not end or cancel the journey here.
            CheckoutOutcome.CompletedHint -> once("checkout_thanks_page_reached")
            // Only a close of an open window that this session did not cause is the user's.
            CheckoutOutcome.Closed, CheckoutOutcome.Cancelled -> if (open && !closingFromHere) {
                once("checkout_window_closed_by_user", "ms_bucket" to sinceOpen())
                journeyCancel()
            }
            else -> Unit
        }
        // The outcome is returned unchanged; only the recording depends on it.
        return outcome
    }
}
