/*
 * Bridges a blocking remote account deletion to Compose state: the call runs on the IO dispatcher,
 * and its boolean result alone picks which states change.
 */
package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes the account off the UI thread, then updates the settings panel: on success the
 * email is cleared, [accountDeletedMessage] is shown and [onAccountChanged] fires; on
 * failure [deleteFailedMessage] is shown and nothing local changes.
 */
suspend fun deleteAccountAndUpdate(
    account: AccountClient,
    emailState: MutableState<String?>,
    messageState: MutableState<String?>,
    onAccountChanged: () -> Unit,
    accountDeletedMessage: String,
    deleteFailedMessage: String,
) {
    // withContext resumes on the caller's dispatcher, so the state writes below run there and not
    // on an IO thread.
    val deleted = withContext(Dispatchers.IO) { account.deleteAccount() }
    if (deleted) {
        emailState.value = null
        messageState.value = accountDeletedMessage
        onAccountChanged()
    } else {
        messageState.value = deleteFailedMessage
    }
}
