package com.telvovia.desktop.license

/**
 * Runs an in-browser passkey sign-in and waits for the outcome.
 */
internal suspend fun awaitPasskeySignIn(
    account: AccountClient,
    pageText: String,
    unfinishedText: String,
    signInTimedOutMessage: String,
    offlineMessage: String,
): String? = signInWithPasskeyInBrowser(
    account,
    pageText,
    unfinishedText,
    signInTimedOutMessage,
    offlineMessage,
)
