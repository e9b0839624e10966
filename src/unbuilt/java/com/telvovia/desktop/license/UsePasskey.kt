package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState

// Tries a passkey instead of the pending link: a failure message is shown,
// otherwise the pending link sign-in is cancelled.
internal suspend fun usePasskey(
    onUsePasskey: suspend () -> String?,
    busy: MutableState<Boolean>, message: MutableState<String?>, account: AccountClient,
) {
    // busy is cleared as soon as the passkey attempt returns, before either outcome is handled.
    val failure = onUsePasskey(); busy.value = false
    if (failure != null) message.value = failure else pendingSignInStep(account, "cancel")
}
