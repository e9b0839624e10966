/*
 * Runs the passkey sign-in and clears busy. An error message is shown if one comes back; otherwise
 * the pending sign-in is cancelled.
 */
package com.telvovia.desktop.license

private suspend fun pendingSignInUsePasskey(
    onUsePasskey: suspend () -> String?,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>,
    account: AccountClient,
) {
    val err = onUsePasskey()
    busy.value = false
    if (err != null) message.value = err else pendingSignInStep(account, "cancel")
}
