/*
 * Connects one email send to the checkout session and the PurchaseFlow: it awaits the send and
 * clears sending, then on success updates the form, session and flow and hands the resulting step
 * to purchaseThankYouApply, or on failure flags the form and session.
 */
package com.telvovia.desktop.checkout

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.InstallLinkForm

/**
 * Sends the licence email for this checkout session and applies the outcome: a delivered address marks
 * the email step done — and, completing the last of both steps from the "are you sure?" offer,
 * auto-dismisses the panel — while a failed send marks the form failed.
 *
 * [sendEmail] is the platform email send, injected so this stays a plain state transition.
 */
suspend fun InstallLinkForm.sendEmailStep(
    sendEmail: suspend (email: String) -> Boolean,
    session: CheckoutSession?,
    flow: PurchaseFlow,
    tick: MutableState<Int>,
    onFinish: () -> Unit,
    finished: MutableState<Boolean>,
) {
    val ok = sendEmail(email)
    sending = false
    if (ok) {
        failed = false
        sent = true
        session?.emailSent()
        // onSure is read before emailSent, which can clear it through finishOrAttach, so the
        // session still learns that the email came from the sure offer.
        val wasSure = flow.onSure
        val step = flow.emailSent()
        if (wasSure) session?.emailCompletedFromSure()
        purchaseThankYouApply(tick, session, flow, onFinish, finished, step, "completed")
    } else {
        failed = true
        session?.emailSendFailed()
    }
}
