/*
 * Runs the pending sign-in "renew" step and hands its result to pendingSignInApply with the
 * callbacks and state holders.
 */
package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState

/**
 * The step runs first, as an argument, before pendingSignInApply starts.
 */
internal suspend fun renewSignIn(
    client: AccountClient,
    onEnded: (String?) -> Unit,
    onSignedIn: (Boolean) -> Unit,
    expired: MutableState<Boolean>,
    waitEndsAt: MutableState<Long?>,
    blocked: MutableState<Boolean>,
) = pendingSignInApply(
    onEnded, onSignedIn, client, expired, waitEndsAt, blocked,
    pendingSignInStep(client, "renew"),
)
