package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState

/**
 * Deletes the account; on success clears the signed-in email, reports it and tells
 * the caller the account changed, otherwise reports the failure.
 */
internal suspend fun deleteAccountAndReport(
    account: AccountClient,
    accountDeletedMessage: String,
    deleteFailedMessage: String,
    onAccountChanged: () -> Unit,
    email: MutableState<String?>,
    message: MutableState<String>,
) {
    val deleted = deleteAccountNow(account)
    if (deleted) {
        // State is updated before onAccountChanged so the caller sees the signed-out account;
        // failure changes only the message.
        email.value = null
        message.value = accountDeletedMessage
        onAccountChanged()
    } else {
        message.value = deleteFailedMessage
    }
}
