/*
 * Reads both Compose state values once, at call time, and passes them to claimForAccount, so later
 * state changes don't alter this call.
 */
package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState

/**
 * Claim the purchase for the account, using the current checkout session id and whether the purchase was started
 * signed in.
 */
suspend fun claimPurchase(
    account: AccountClient,
    code: String,
    purchaseSessionId: MutableState<String?>,
    startedSigned: MutableState<Boolean>,
) {
    finishPurchase(account, code, purchaseSessionId.value, startedSigned.value)
}

/**
 * After a paid checkout: a purchase started while signed in is attached to that account now; one
 * started signed out is parked, for claimPending to attach once someone signs in. Without a
 * session id there is nothing to attach.
 */
internal fun finishPurchase(account: AccountClient, code: String, sessionId: String?, startedSigned: Boolean) {
    val sid = sessionId ?: return
    if (startedSigned) account.attachStripe(sid, code) else account.savePendingClaim(sid, code)
}
