package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState

/**
 * Finishes Continue-with-browser: clears the busy state, then shows the outcome.
 * A signed-in account stores its email and tells the caller the account changed;
 * anything short of a sign-in surfaces as a message.
 */
internal suspend fun finishBrowserSignIn(
    account: AccountClient,
    provider: String,
    browserSignedInPageText: String,
    browserUnfinishedPageText: String,
    signInTimedOutMessage: String,
    premiumOnMessage: String,
    noSubscriptionAccountMessage: String,
    offlineMessage: String,
    onAccountChanged: () -> Unit,
    browserBusy: MutableState<Boolean>,
    email: MutableState<String?>,
    message: MutableState<String>,
) {
    val outcome =
        runBrowserSignIn(
            account,
            provider,
            browserSignedInPageText,
            browserUnfinishedPageText,
        )
    // Busy clears as soon as the wait returns, whatever the outcome, and before any message is
    // chosen.
    browserBusy.value = false
    val text =
        when (outcome) {
            is BrowserSignIn.Outcome.Finished ->
                when (val result = outcome.result) {
                    is AccountClient.SignInResult.SignedIn -> {
                        // Email is stored before onAccountChanged, so the caller already sees the
                        // new account.
                        email.value = result.email
                        onAccountChanged()
                        // The line depends on whether the account has an active subscription.
                        if (result.hasAccess) premiumOnMessage else noSubscriptionAccountMessage
                    }
                    is AccountClient.SignInResult.Refused -> result.message
                    // Offline, refusal and timeout leave the stored email as it was.
                    AccountClient.SignInResult.Offline -> offlineMessage
                }
            BrowserSignIn.Outcome.TimedOut -> signInTimedOutMessage
            is BrowserSignIn.Outcome.Refused -> outcome.message
        }
    // Every branch yields a text, so each attempt replaces the previous message.
    message.value = text
}
