package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the browser sign-in off the main thread and maps its outcome to the panel's one
 *  user-facing line. [onLinked] fires when the signed-in account has access. The busy flag
 *  clears first so a failed attempt can be retried. */
@Suppress("LongParameterList")
internal suspend fun finishSignIn(signInTimedOut: String, onLinked: () -> Unit, noSubscription: String,
                                  offlineMessage: String, account: AccountClient, provider: String,
                                  browserSignedInPageText: String, browserUnfinishedPageText: String,
                                  browserBusy: MutableState<Boolean>,
                                  pending: MutableState<Boolean>,
                                  message: MutableState<String?>) {
    // BrowserSignIn.run blocks until the browser flow ends, so it runs on IO to keep the caller's
    // thread free.
    val outcome = withContext(Dispatchers.IO) {
        signInOutcome(account, provider, browserSignedInPageText, browserUnfinishedPageText)
    }
    // Cleared before any outcome is mapped, so every outcome re-enables the button.
    browserBusy.value = false
    // A null text means no message to show: the account was linked or is pending.
    val text = when (outcome) {
        is BrowserSignIn.Outcome.Refused -> outcome.message
        BrowserSignIn.Outcome.TimedOut -> signInTimedOut
        is BrowserSignIn.Outcome.Finished -> when (val result = outcome.result) {
            is AccountClient.SignInResult.SignedIn ->
                if (result.hasAccess) { onLinked(); null } else noSubscription
            is AccountClient.SignInResult.Refused -> result.message
            AccountClient.SignInResult.Offline -> offlineMessage
            // Not settled yet: show the pending state instead of a message.
            is AccountClient.SignInResult.Pending -> { pending.value = true; null }
        }
    }
    // Always assigned, so a null result also clears any message left from an earlier attempt.
    message.value = text
}
