package com.telvovia.desktop.license

/**
 * Run the browser sign-in for [provider], showing the given page texts when sign-in finishes or is left unfinished.
 */
suspend fun runBrowserSignIn(
    account: AccountClient,
    provider: String,
    browserSignedInPageText: String,
    browserUnfinishedPageText: String,
) = BrowserSignIn.run(
    account, provider,
    signedInPageText = browserSignedInPageText,
    unfinishedPageText = browserUnfinishedPageText,
)
