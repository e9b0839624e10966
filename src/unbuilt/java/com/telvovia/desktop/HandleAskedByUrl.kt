/*
 * Consumes a pending URL request: when the flag is set, it asks for a diff log and shows the main
 * window.
 */
package com.telvovia.desktop

import androidx.compose.runtime.MutableState

fun handleAskedByUrl(
    askedByUrlDelegate: MutableState<Boolean>,
    logADiffRequestedDelegate: MutableState<Boolean>,
    mainWindowVisibleDelegate: MutableState<Boolean>,
) {
    if (askedByUrlDelegate.value) {
        // Cleared first, so a repeated call does nothing until the flag is set again.
        askedByUrlDelegate.value = false
        logADiffRequestedDelegate.value = true
        mainWindowVisibleDelegate.value = true
    }
}
