/*
 * Runs a browser sign-in on the IO dispatcher, then turns its outcome into a message held in
 * Compose state. The busy flag is cleared once run returns, before any message is set. Only a
 * finished sign-in returning SignedIn stores the email and calls onAccountChanged; any unmatched
 * account result gets a retry text.
 */
package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun signInFlow(
    account: AccountClient,
    provider: String,
    onAccountChanged: () -> Unit,
    browserBusy: MutableState<Boolean>,
    email: MutableState<String?>,
    message: MutableState<String?>,
) {
    val outcome = withContext(Dispatchers.IO) { BrowserSignIn.run(account, provider) }
    browserBusy.value = false
    message.value = when (outcome) {
        is BrowserSignIn.Outcome.Refused -> outcome.message
        BrowserSignIn.Outcome.TimedOut -> "Sign-in timed out. Try again when you're ready."
        is BrowserSignIn.Outcome.Finished -> when (val result = outcome.result) {
            is AccountClient.SignInResult.SignedIn -> {
                email.value = result.email
                onAccountChanged()
                // hasAccess only picks the message; the email is stored and the callback runs
                // either way.
                if (result.hasAccess) "Premium is on for this computer."
                else "Signed in, but there is no active Premium subscription on this account."
            }
            is AccountClient.SignInResult.Refused -> result.message
            AccountClient.SignInResult.Offline -> "Couldn't reach account-server.example. Check your connection and try again."
            else -> "Sign-in hasn't finished yet. Try again in a moment."
        }
    }
}
