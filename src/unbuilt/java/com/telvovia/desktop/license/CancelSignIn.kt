/*
 * Sends the pending sign-in "cancel" step, then calls onEnded with null.
 */
package com.telvovia.desktop.license

internal suspend fun cancelSignIn(onEnded: (String?) -> Unit, account: AccountClient) {
    pendingSignInStep(account, "cancel")
    onEnded(null)
}
