package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Run the hosted sign-in [provider] in the browser, clear the busy flag on [browserBusyState] once
 *  it ends, and store the message to show on [messageState] — null when access was linked and
 *  [onLinked] was called. The wait runs off the window thread. */
suspend fun completeBrowserSignIn(
    signInTimedOut: String,
    onLinked: () -> Unit,
    noSubscription: String,
    offlineMessage: String,
    account: AccountClient,
    provider: String,
    browserSignedInPageText: String,
    browserUnfinishedPageText: String,
    browserBusyState: MutableState<Boolean>,
    messageState: MutableState<String?>
) {
    val outcome = withContext(Dispatchers.IO) {
        runBrowserSignIn(account, provider, browserSignedInPageText, browserUnfinishedPageText)
    }
    // Cleared for every outcome, including timeout and refusal, and back on the caller's context
    // after the wait, so the state write does not happen off its thread.
    browserBusyState.value = false
    val message = when (outcome) {
        is BrowserSignIn.Outcome.Finished -> when (val result = outcome.result) {
            is AccountClient.SignInResult.SignedIn -> if (result.hasAccess) {
                // Runs before the message is stored, so the null below lands after linking.
                onLinked()
                null
            } else {
                // A sign-in that worked but carries no access still shows a message.
                noSubscription
            }
            is AccountClient.SignInResult.Refused -> result.message
            AccountClient.SignInResult.Offline -> offlineMessage
        }
        is BrowserSignIn.Outcome.Refused -> outcome.message
        BrowserSignIn.Outcome.TimedOut -> signInTimedOut
    }
    // Null clears any message left from an earlier attempt.
    messageState.value = message
}
