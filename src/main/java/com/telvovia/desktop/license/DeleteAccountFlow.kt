/*
 * Deletes the account on the IO dispatcher and reports the result through Compose state; only a
 * successful delete clears the shown email and calls onAccountChanged.
 */
package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun deleteAccountFlow(
    account: AccountClient,
    onAccountChanged: () -> Unit,
    email: MutableState<String?>,
    message: MutableState<String?>,
) {
    val deleted = withContext(Dispatchers.IO) { account.deleteAccount() }
    if (deleted) {
        email.value = null
        message.value = "Your account is deleted. Your subscription keeps running until you cancel it where you bought it."
        // Runs after the state updates, so the callback already sees the email cleared.
        onAccountChanged()
    } else {
        message.value = "Couldn't delete the account just now. Try again in a moment."
    }
}
