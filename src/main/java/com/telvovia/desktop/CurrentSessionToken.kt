package com.telvovia.desktop

import com.telvovia.desktop.license.AccountClient

/** The session token for sync while signed in, or null when signed out. */
suspend fun currentSessionToken(account: AccountClient): String? =
    if (account.signedInEmail != null) account.sessionTokenForSync() else null
