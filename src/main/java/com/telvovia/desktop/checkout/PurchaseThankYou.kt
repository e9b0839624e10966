package com.telvovia.desktop.checkout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.telvovia.desktop.feedback.ReviewScreen
import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.support.FeedbackClient
import com.telvovia.desktop.support.InstallLinkClient
import com.telvovia.desktop.support.InstallLinkForm
import com.telvovia.desktop.support.ReviewVia
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The post-payment screen stack. What happens when it is finished depends on [flow].
 *
 *  What the screens show: the review page (drawn over everything while open); the attach screen
 *  when the paid email differs from the signed-in one; otherwise the thank-you, or "are you sure"
 *  when the flow asks for it.
 *
 *  @param name          display only.
 *  @param signedInEmail the app's account email (null when signed out).
 *  @param session       checkout/CheckoutSession.kt — records what the buyer saw and tapped.
 *  @param onFinish      called once when the flow ends.
 *  @param paidEmail     the email the payment collected, if any. */
@Composable
fun PurchaseThankYou(
    name: String?,
    signedInEmail: String?,
    session: CheckoutSession?,
    onFinish: () -> Unit,
    paidEmail: String? = null,
    flow: PurchaseFlow = remember { PurchaseFlow(attachNeeded = needsAttach(paidEmail, signedInEmail)) },
    attach: suspend () -> AccountClient.AttachResult = { AccountClient.AttachResult.TryLater },
    sendEmail: suspend (String) -> Boolean = { InstallLinkClient.send(it, "checkout") },
    sendReview: (String, Int, String, String) -> Boolean = FeedbackClient::sendReview,
) {
    val prefillEmail = paidEmail?.takeIf { it.isNotBlank() } ?: signedInEmail
    // Built once, so later changes to either email never overwrite what the buyer has typed.
    val form = remember {
        InstallLinkForm().apply { if (!prefillEmail.isNullOrBlank()) email = prefillEmail }
    }
    val scope = rememberCoroutineScope()
    // Every handler that changes flow or form state increments this, including steps that do not
    // finish the flow.
    val tickState = remember { mutableStateOf(0) }
    var tick by tickState
    var reviewOpen by remember { mutableStateOf(false) }
    // Cleared on each opening, so reviewPageClosed reports only whether this visit to the review
    // page sent a review.
    var reviewSentNow by remember { mutableStateOf(false) }
    // Guards endFlow, so onFinish and flowFinished run at most once, even when taps and the demo
    // script both reach FINISH.
    var finished by remember { mutableStateOf(false) }
    // Starts at ASK. A Yes result moves it to SUCCESS or FAILED, and Back on the attach screen
    // returns it to ASK.
    val attachStateHolder = remember { mutableStateOf(AttachState.ASK) }
    var attachState by attachStateHolder
    /** Why the manual attach fell back, when it did. */
    val attachFailureHolder = remember { mutableStateOf<String?>(null) }
    val attachFailure by attachFailureHolder
    // True while an attach call is running. It blocks a second Yes and is passed to the attach
    // screen.
    val busyHolder = remember { mutableStateOf(false) }
    var busy by busyHolder
    // Set when a review send reaches FINISH while the review page is open. The flow then ends only
    // when that page is closed.
    var pendingFinish by remember { mutableStateOf(false) }
    // The install email the form started with; only a change from it counts as typed.
    val typedFrom = remember { prefillEmail ?: "" }
    // Reading tick makes every advance recompose this screen.
    tick

    // Keyed on Unit, so the thank-you view is recorded once per composition and not on every tick.
    LaunchedEffect(Unit) { session?.thankYouShown() }
    val sure = flow.sure
    // Restarts whenever the variant changes, so each are-you-sure variant is reported when it
    // appears.
    LaunchedEffect(sure) { flow.sure?.let { session?.areYouSureShown(it) } }
    // Restarts on each edit. A non-blank value that differs from the prefill reports emailTyped,
    // so it can fire many times while the buyer types. Leaving the prefill untouched never fires
    // it.
    LaunchedEffect(form.email) { if (form.email.isNotBlank() && form.email != typedFrom) session?.emailTyped() }

    // Shared by the stars and review-link taps on both the thank-you and are-you-sure screens.
    val openReview = {
        reviewSentNow = false
        reviewOpen = true
        session?.reviewPageOpened()
        tick++
    }

    /** Ends the flow once; later calls do nothing. */
    fun endFlow(how: String) {
        if (finished) return
        finished = true
        session?.flowFinished(how, flow.doneWord)
        onFinish()
    }
    /** Screens advance independently; a FINISH step ends the flow with [how]. */
    fun advance(step: FlowStep, how: String) {
        tick++
        if (step == FlowStep.FINISH) endFlow(how)
    }

    // The sending check stops a second request while one is in flight, and an invalid form is
    // ignored.
    val send = {
        if (form.valid && !form.sending) {
            session?.sendTapped()
            form.sending = true
            scope.launch {
                val ok = sendEmail(form.email)
                // Both flags are reset whatever the result, so a failed send can be tapped again.
                form.sending = false
                form.failed = !ok
                if (ok) {
                    form.sent = true
                    session?.emailSent()
                    // Read before emailSent(), so the from-sure event reflects the screen the send
                    // was made from, whatever emailSent() changes.
                    val onSure = flow.onSure
                    val step = flow.emailSent()
                    if (onSure) session?.emailCompletedFromSure()
                    advance(step, "completed")
                }
            }
        }
    }

    /** "Yes": runs the attach once at a time and shows its result on the attach screen. */
    val yes: () -> Unit = {
        if (!busy) {
            session?.attachYesTapped()
            busy = true
            scope.launch {
                // attachStep applies the result to the attach screen and clears busy, so Yes can be
                // tapped again.
                flow.attachStep(attach, session, attachStateHolder, attachFailureHolder, busyHolder, tickState)
            }
        }
    }

    // Demo mode: walk the scripted taps on a timer, one every four seconds.
    LaunchedEffect(Unit) {
        // With an empty script nothing happens. Each entry waits four seconds and is matched
        // literally, so an unknown entry costs only its delay.
        for (step in DevCheckoutSim.script) {
            delay(4000)
            when {
                step == "stars" -> { session?.starsTapped(); reviewSentNow = false; reviewOpen = true; session?.reviewPageOpened(); tick++ }
                // Unlike the review screen's onDone, a FINISH here ends the flow at once instead
                // of waiting for the page to close.
                step == "reviewdone" -> { reviewSentNow = true; if (flow.onSure) session?.reviewCompletedFromSure(); advance(flow.reviewSent(), "completed") }
                step == "reviewclose" -> { reviewOpen = false; session?.reviewPageClosed(false); tick++ }
                step.startsWith("email=") -> form.email = step.removePrefix("email=")
                // Mirrors send, but it runs inline in this effect, so the next delay starts only
                // after the send returns.
                step == "send" -> if (form.valid && !form.sending) { form.sending = true; val ok = sendEmail(form.email); form.sending = false; form.failed = !ok; if (ok) { form.sent = true; session?.emailSent(); val onSure = flow.onSure; val sentStep = flow.emailSent(); if (onSure) session?.emailCompletedFromSure(); advance(sentStep, "completed") } }
                // yes launches its own coroutine, so the script moves on without waiting for the
                // attach result.
                step == "yes" -> yes()
                step == "maybe_later" -> advance(flow.maybeLater(), "maybe_later")
                // Does nothing unless an are-you-sure variant is showing.
                step == "back" -> flow.sure?.let { session?.backTapped(it); advance(flow.back(), "close") }
                step == "close" -> { session?.closeTapped(flow.doneWord); advance(flow.close(), "close") }
                step == "done" -> advance(flow.attachDone(), "completed")
            }
        }
    }

    // While open, the review page replaces everything below it, though the remembered state of the
    // other screens is kept.
    if (reviewOpen) {
        /** Closing the review ends the flow when a finish was deferred while it was open. */
        val closeReview = {
            reviewOpen = false
            session?.reviewPageClosed(reviewSentNow)
            tick++
            if (pendingFinish) endFlow("completed")
        }
        // onDone neither advances the flow nor ends it. It records whether finishing is due and
        // leaves that to closeReview.
        ReviewScreen(
            via = ReviewVia.CHECKOUT,
            onClose = closeReview,
            send = sendReview,
            onSent = {
                reviewSentNow = true
                val onSure = flow.onSure
                pendingFinish = flow.reviewSent() == FlowStep.FINISH
                if (onSure) session?.reviewCompletedFromSure()
            },
        )
        return
    }

    // The flow being on attach is not enough: without both emails the attach screen is skipped and
    // thank-you or are-you-sure shows instead.
    if (flow.onAttach && paidEmail != null && signedInEmail != null) {
        // This effect sits inside the branch, so it runs again each time the branch re-enters
        // composition, for example after the review page closes.
        LaunchedEffect(Unit) { session?.attachShown() }
        val attachMaybeLater = { session?.attachMaybeLater(); advance(flow.maybeLater(), "maybe_later") }
        // Resets the attach screen to its question before the flow moves back.
        val attachBack = { session?.attachBack(); attachState = AttachState.ASK; advance(flow.back(), "close") }
        AttachEmailScreen(
            state = attachState,
            paidEmail = paidEmail,
            signedInEmail = signedInEmail,
            failure = attachFailure,
            busy = busy,
            onYes = yes,
            onMaybeLater = attachMaybeLater,
            onBack = attachBack,
            onDone = { advance(flow.attachDone(), "completed") },
        )
        return
    }

    // Uses the variant read at the top of this composition; null shows the plain thank-you screen.
    when (sure) {
        null -> {
            ThankYouScreen(
                name = name,
                form = form,
                onClose = {
                    // Close names doneWord for this moment; the flow ends as "close".
                    session?.closeTapped(flow.doneWord); advance(flow.close(), "close")
                },
                onMaybeLater = { session?.maybeLater("thank_you"); advance(flow.maybeLater(), "maybe_later") },
                onStars = { session?.starsTapped(); openReview() },
                onReviewLink = { session?.reviewLinkTapped(); openReview() },
                onSend = send,
                onEmailFocus = {},
            )
        }
        else -> {
            // The maybe-later label gets a suffix for each variant; for example, REVIEW_ONLY gives
            // "sure_review".
            AreYouSureScreen(
                kind = sure,
                form = form,
                onBack = { session?.backTapped(sure); advance(flow.back(), "close") },
                onMaybeLater = { session?.maybeLater("sure_" + when (sure) { AreYouSure.NEITHER -> "neither"; AreYouSure.EMAIL_ONLY -> "email"; AreYouSure.REVIEW_ONLY -> "review" }); advance(flow.maybeLater(), "maybe_later") },
                onStars = { session?.starsTapped(); openReview() },
                onReviewLink = { session?.reviewLinkTapped(); openReview() },
                onSend = send,
                onEmailFocus = {},
            )
        }
    }
}

/** True when both emails are given and differ, ignoring case and surrounding spaces. */
fun needsAttach(paidEmail: String?, signedInEmail: String?): Boolean =
    !paidEmail.isNullOrBlank() && !signedInEmail.isNullOrBlank() &&
        !paidEmail.trim().equals(signedInEmail.trim(), ignoreCase = true)

/** The first non-blank of the two names, or null. */
fun thankYouName(walkThrough: String?, paidFirstName: String?): String? =
    walkThrough?.takeIf { it.isNotBlank() } ?: paidFirstName?.takeIf { it.isNotBlank() }
