package com.telvovia.desktop.license

/**
 * Resolve a checkout bearer token: the account session token when signed in, or `null` when no account is signed in.
 */
suspend fun bearerToken(account: AccountClient) =
    if (account.signedInEmail == null) null else account.sessionTokenForSync()
