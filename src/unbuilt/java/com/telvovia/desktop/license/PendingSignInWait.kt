/*
 * Sends the "wait" step for a pending sign-in and passes its result to applyPendingSignIn, with
 * the same callbacks and states that the renew path uses.
 */
package com.telvovia.desktop.license

private suspend fun pendingSignInWait(
    account: AccountClient,
    onEnded: (endedAs: String?) -> Unit,
    onSignedIn: (present: Boolean) -> Unit,
    expired: androidx.compose.runtime.MutableState<Boolean>,
    waitEndsAt: androidx.compose.runtime.MutableState<Long?>,
    blocked: androidx.compose.runtime.MutableState<Boolean>,
) {
    val poll = pendingSignInStep(account, "wait")
    applyPendingSignIn(onEnded, onSignedIn, account, expired, waitEndsAt, blocked, poll)
}
