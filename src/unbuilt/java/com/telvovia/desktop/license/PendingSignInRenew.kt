/*
 * Sends the "renew" step for a pending sign-in and passes its result to applyPendingSignIn,
 * together with both callbacks and the expired, waitEndsAt and blocked states.
 */
package com.telvovia.desktop.license

private suspend fun pendingSignInRenew(
    account: AccountClient,
    onEnded: (endedAs: String?) -> Unit,
    onSignedIn: (present: Boolean) -> Unit,
    expired: androidx.compose.runtime.MutableState<Boolean>,
    waitEndsAt: androidx.compose.runtime.MutableState<Long?>,
    blocked: androidx.compose.runtime.MutableState<Boolean>,
) {
    val poll = pendingSignInStep(account, "renew")
    applyPendingSignIn(onEnded, onSignedIn, account, expired, waitEndsAt, blocked, poll)
}
