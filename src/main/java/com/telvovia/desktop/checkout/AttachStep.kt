/*
 * Runs the account attach call and stores its outcome in the panel's Compose state and the
 * optional session. Only success marks the flow's attachment handled, and attachDone is never
 * called here, so the offer stays up until the panel closes it.
 */
package com.telvovia.desktop.checkout

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.license.AccountClient

/**
 * Links the completed checkout to the account and applies the outcome: attached, or a failure
 * carrying the server's message only for a 409 with a non-blank message.
 */
suspend fun PurchaseFlow.attachStep(
    attach: suspend () -> AccountClient.AttachResult,
    session: CheckoutSession?,
    attachState: MutableState<AttachState>,
    attachFailure: MutableState<String?>,
    attaching: MutableState<Boolean>,
    tick: MutableState<Int>,
) {
    when (val r = attach()) {
        AccountClient.AttachResult.Attached -> {
            attachState.value = AttachState.SUCCESS
            attachSucceeded()
            session?.attachSucceeded()
        }
        is AccountClient.AttachResult.Refused -> {
            attachState.value = AttachState.FAILED
            // A 409 with a blank message, or a refusal with any other status, stores null just as
            // TryLater does.
            attachFailure.value = r.message.takeIf { r.status == 409 && it.isNotBlank() }
            session?.attachFailed()
        }
        AccountClient.AttachResult.TryLater -> {
            attachState.value = AttachState.FAILED
            attachFailure.value = null
            session?.attachFailed()
        }
    }
    attaching.value = false
    tick.value++
}
