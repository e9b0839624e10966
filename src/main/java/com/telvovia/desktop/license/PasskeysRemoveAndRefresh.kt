/*
 * Removes a passkey, then writes the resulting list into the shared Compose state so its readers
 * recompose.
 */
package com.telvovia.desktop.license

private suspend fun passkeysRemoveAndRefresh(account: AccountClient, target: AccountClient.Passkey, passkeys: androidx.compose.runtime.MutableState<List<AccountClient.Passkey>>) {
    // Keep the current list when the removal gives nothing back.
    passkeys.value = passkeysRemove(account, target) ?: passkeys.value
}
