/*
 * Runs the browser sign in on the IO dispatcher and maps its outcome to one message string, or
 * null, written into message. A signed in result with access calls onLinked and leaves no message.
 * A pending result sets pending and also leaves no message. browserBusy is reset before any flag
 * or message is written.
 */
package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the browser sign in off the UI thread and turns its outcome into a message to show, or marks the sign in
 * [pending]. [browserBusy] is cleared once the sign in returns.
 */
internal suspend fun signInWithEmailOutcome(
    signInTimedOut: String,
    noSubscription: String,
    offlineMessage: String,
    onLinked: () -> Unit,
    account: AccountClient,
    provider: String,
    browserSignedInPageText: String,
    browserUnfinishedPageText: String,
    browserBusy: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    val outcome =
        withContext(Dispatchers.IO) {
            awaitBrowserSignInOutcome(account, provider, browserSignedInPageText, browserUnfinishedPageText)
        }
    // Reset for every outcome, before the message is chosen.
    browserBusy.value = false
    val note =
        when (outcome) {
            is BrowserSignIn.Outcome.Refused -> outcome.message
            BrowserSignIn.Outcome.TimedOut -> signInTimedOut
            is BrowserSignIn.Outcome.Finished ->
                when (val result = outcome.result) {
                    is AccountClient.SignInResult.SignedIn -> if (result.hasAccess) null.also { onLinked() } else noSubscription
                    is AccountClient.SignInResult.Refused -> result.message
                    AccountClient.SignInResult.Offline -> offlineMessage
                    is AccountClient.SignInResult.Pending -> {
                        pending.value = true
                        null
                    }
                }
        }
    // Always assigned, so a null outcome also clears any earlier message.
    message.value = note
}
