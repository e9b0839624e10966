/*
 * Cancels the pending sign-in, then reports that it ended with a null outcome.
 */
package com.telvovia.desktop.license

private suspend fun pendingSignInCancel(onEnded: (endedAs: String?) -> Unit, account: AccountClient) {
    pendingSignInStep(account, "cancel")
    onEnded(null)
}
