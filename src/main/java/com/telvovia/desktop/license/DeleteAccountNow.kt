package com.telvovia.desktop.license

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes the account off the UI thread. */
internal suspend fun deleteAccountNow(account: AccountClient): Boolean =
    withContext(Dispatchers.IO) { account.deleteAccount() }
