package com.telvovia.desktop.license

/** Runs one in-browser sign-in attempt; it blocks, so callers run it on the IO dispatcher.
 *  The remaining options keep their defaults. */
internal suspend fun signInOutcome(account: AccountClient, provider: String,
                                   browserSignedInPageText: String,
                                   browserUnfinishedPageText: String): BrowserSignIn.Outcome {
    // Named arguments keep the two same-typed page texts from being swapped by position.
    return BrowserSignIn.run(account, provider,
            signedInPageText = browserSignedInPageText,
            unfinishedPageText = browserUnfinishedPageText)
}
