/*
 * Deletes one passkey on the IO dispatcher and writes the returned list into Compose state.
 */
package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshPasskeys(
    account: AccountClient,
    target: AccountClient.Passkey,
    passkeys: MutableState<List<AccountClient.Passkey>>,
) {
    // After withContext returns, the state write runs back on the caller's context.
    val updated = withContext(Dispatchers.IO) { removePasskey(account, target) }
    // Keeps the current list when the server returned none.
    passkeys.value = updated ?: passkeys.value
}
