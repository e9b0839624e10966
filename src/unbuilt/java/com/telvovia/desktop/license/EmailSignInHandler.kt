package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the outcome of the browser sign-in flow started by the
 * "Sign in by email" button.
 *
 * Runs the sign-in off the UI thread, clears the busy flag, then writes the
 * message to show (or `null` after calling [onLinked] when the account has
 * access) into [messageState].
 */
internal class EmailSignInHandler(
    private val onLinked: () -> Unit,
    private val account: AccountClient,
    private val provider: String,
    private val browserBusy: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
) {
    suspend fun run() {
        // BrowserSignIn.run executes on the IO dispatcher. withContext then resumes on the
        // caller's context, so the state writes below happen there.
        val outcome = withContext(Dispatchers.IO) { BrowserSignIn.run(account, provider) }
        // Busy is cleared for every outcome, before any message is written.
        browserBusy.value = false
        messageState.value = when (outcome) {
            is BrowserSignIn.Outcome.Refused -> outcome.message
            BrowserSignIn.Outcome.TimedOut ->
                "Sign-in timed out. Try again when you're ready."
            is BrowserSignIn.Outcome.Finished -> when (val result = outcome.result) {
                is AccountClient.SignInResult.SignedIn ->
                    if (result.hasAccess) {
                        // A linked account with access ends with a null message, which clears any
                        // earlier one.
                        onLinked()
                        null
                    } else {
                        "You're signed in, but there is no active Premium " +
                            "subscription on this account."
                    }
                is AccountClient.SignInResult.Refused -> result.message
                AccountClient.SignInResult.Offline ->
                    "Couldn't reach accounts.example. Check your connection and try again."
            }
        }
    }
}
