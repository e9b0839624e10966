/*
 * Turns a finished browser sign-in into panel state: the sign-in call runs on the IO dispatcher,
 * then the busy flag is cleared and one message is chosen from the outcome. Only a successful
 * sign-in stores the email and calls onAccountChanged. Only a pending result sets the pending
 * flag.
 */
package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finishes an in-browser sign-in: runs the browser sign-in off the UI thread,
 * then shows the outcome. A pending sign-in marks the panel as pending and
 * clears the message.
 */
internal suspend fun finishBrowserSignIn(
    signInTimedOutMessage: String,
    onAccountChanged: () -> Unit,
    premiumOnMessage: String,
    noSubscriptionAccountMessage: String,
    offlineMessage: String,
    account: AccountClient,
    provider: String,
    browserSignedInPageText: String,
    browserUnfinishedPageText: String,
    browserBusyState: MutableState<Boolean>,
    emailState: MutableState<String?>,
    pendingState: MutableState<Boolean>,
    messageState: MutableState<String?>,
) {
    // The browser round trip runs on the IO dispatcher, and the state writes below run back in the
    // caller's context.
    val outcome = withContext(Dispatchers.IO) {
        BrowserSignIn.run(
            account = account,
            provider = provider,
            signedInPageText = browserSignedInPageText,
            unfinishedPageText = browserUnfinishedPageText,
        )
    }
    // This is cleared for every outcome that run returns, before the message is chosen.
    browserBusyState.value = false
    messageState.value =
        when (outcome) {
            is BrowserSignIn.Outcome.Refused -> outcome.message
            BrowserSignIn.Outcome.TimedOut -> signInTimedOutMessage
            is BrowserSignIn.Outcome.Finished -> when (val result = outcome.result) {
                is AccountClient.SignInResult.SignedIn -> {
                    emailState.value = result.email
                    onAccountChanged()
                    // A sign-in without access still counts as signed in and only changes which
                    // message appears.
                    if (result.hasAccess) premiumOnMessage else noSubscriptionAccountMessage
                }
                is AccountClient.SignInResult.Refused -> result.message
                AccountClient.SignInResult.Offline -> offlineMessage
                is AccountClient.SignInResult.Pending -> {
                    // A pending sign-in returns null as the message, so the panel shows the
                    // pending state with no text.
                    pendingState.value = true
                    null
                }
            }
        }
}
