package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes the account off the UI thread and reports the outcome: on success
 * the signed-in email is cleared and the account change is announced;
 * otherwise the failure message is shown.
 */
internal suspend fun deleteAccountAndReport(
    accountDeletedMessage: String,
    onAccountChanged: () -> Unit,
    deleteFailedMessage: String,
    account: AccountClient,
    emailState: MutableState<String?>,
    messageState: MutableState<String?>,
) {
    val deleted = withContext(Dispatchers.IO) { deleteAccount(account) }
    if (deleted) {
        // The email and message are set before the change is announced, so listeners see the
        // signed-out state.
        emailState.value = null
        messageState.value = accountDeletedMessage
        onAccountChanged()
    } else {
        messageState.value = deleteFailedMessage
    }
}
