/*
 * Holds the observable state of the install-link email form and submits it. The entered address is
 * checked through InstallLinkClient, and the request runs in a coroutine on the caller's scope.
 * `sending` blocks a second submit while one is in flight. The result then sets `sent` or
 * `failed`, and a success outside Settings is also recorded as continued setup.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * An email form for sending an install link: the address field, its
 * validation, an in-flight guard, and the sent/failed states.
 */
class InstallLinkForm {
    var email by mutableStateOf("")
    var sent by mutableStateOf(false)
    var sending by mutableStateOf(false)
    var failed by mutableStateOf(false)

    /**
     * Recomputed on every read from the current `email`, so it is never stale after an edit.
     */
    val valid: Boolean
        get() = InstallLinkClient.isValidEmail(email)

    /**
     * True once the person has typed or submitted an address.
     */
    val typed: Boolean
        get() = email.isNotBlank() || sent

    /**
     * Submit. `source` tags the request (for example "settings").
     */
    fun send(scope: CoroutineScope, source: String) {
        // An invalid address or a request already in flight makes this a silent no-op, so repeated
        // clicks send once.
        if (!valid || sending) return
        sending = true
        scope.launch {
            val ok = InstallLinkClient.send(email, source)
            // Cleared before the outcome flags so the guard reopens whatever the result; a later
            // success sets `failed` back to false.
            sending = false
            failed = !ok
            if (ok) {
                sent = true
                // Outside Settings, a successful send also counts as continuing setup.
                if (source != "settings") InstallLinkStats.continued("setup")
            }
        }
    }
}
