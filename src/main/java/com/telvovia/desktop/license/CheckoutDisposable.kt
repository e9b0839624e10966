/*
 * Returned from a DisposableEffect so that leaving composition releases checkout resources.
 */
package com.telvovia.desktop.license

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.telvovia.desktop.checkout.CheckoutLauncher
import com.telvovia.desktop.checkout.CheckoutSession

/**
 * On dispose, close the open checkout session, or the launcher when no session exists yet.
 */
class CheckoutDisposable(
    private val checkout: CheckoutLauncher,
    private val sessionState: MutableState<CheckoutSession?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The state is read at dispose time, so a session opened after the effect started is still
        // found.
        val session = sessionState.value
        // Only one branch runs: when a session exists, this method leaves the launcher open.
        if (session != null) {
            // A session is open: close it.
            session.closeQuietly()
        } else {
            // No session yet: close the launcher.
            checkout.close()
        }
    }
}
