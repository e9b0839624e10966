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
    claimForAccount(account, purchaseSessionId.value, code, startedSigned.value)
}
