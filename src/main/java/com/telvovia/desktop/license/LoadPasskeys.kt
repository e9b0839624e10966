/*
 * Fetches the account's passkeys, turning a null reply into an empty list.
 */
package com.telvovia.desktop.license

internal suspend fun loadPasskeys(account: AccountClient): List<AccountClient.Passkey> =
    account.passkeys().orEmpty()
