/*
 * Fetches the account's passkeys and returns that list unchanged.
 */
package com.telvovia.desktop.license

private suspend fun passkeysLoad(account: AccountClient): List<AccountClient.Passkey> {
    val list: List<AccountClient.Passkey> = account.passkeys()
    return list
}
