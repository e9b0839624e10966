/*
 * Removes one passkey by its id and returns the account's resulting list, or null.
 */
package com.telvovia.desktop.license

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun passkeysRemove(account: AccountClient, target: AccountClient.Passkey): List<AccountClient.Passkey>? {
    return withContext(Dispatchers.IO) { account.removePasskey(target.id) }
}
