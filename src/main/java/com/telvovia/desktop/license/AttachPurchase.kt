/*
 * Reads both values from Compose state at call time and folds both failure cases into one TryLater
 * result, so callers never receive null.
 */
package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState

/**
 * Attach the Stripe checkout session's purchase to the signed-in account. Falls back to "try later" when there is no
 * session id or the attach gives no result.
 */
suspend fun attachPurchase(
    purchaseSessionId: MutableState<String?>,
    account: AccountClient,
    purchaseCode: MutableState<String?>,
): AccountClient.AttachResult {
    // A missing session id returns early without contacting the account client.
    val sid = purchaseSessionId.value
        ?: return AccountClient.AttachResult.TryLater
    return account.attachStripe(sid, purchaseCode.value)
        ?: AccountClient.AttachResult.TryLater
}
