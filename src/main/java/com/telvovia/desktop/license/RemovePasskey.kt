/*
 * Deletes a passkey by its id; the returned list may be null.
 */
package com.telvovia.desktop.license

internal suspend fun removePasskey(
    account: AccountClient,
    target: AccountClient.Passkey,
): List<AccountClient.Passkey>? = account.removePasskey(target.id)
