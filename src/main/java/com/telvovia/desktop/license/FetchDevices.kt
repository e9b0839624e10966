package com.telvovia.desktop.license

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The account's registered devices, fetched off the UI thread. */
internal suspend fun fetchDevices(account: AccountClient): List<AccountClient.Device>? =
    withContext(Dispatchers.IO) { account.devices() }
