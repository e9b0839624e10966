package com.telvovia.desktop

import androidx.compose.runtime.MutableState

/**
 * If a URL asked the app to log a diff, clears that request, turns on the log-a-diff toggle
 * and shows the main window.
 */
internal fun checkAskedByUrl(
    askedByUrl: MutableState<Boolean>,
    logADiffRequested: MutableState<Boolean>,
    mainWindowVisible: MutableState<Boolean>,
) {
    // With no pending request, none of the states change.
    if (askedByUrl.value) {
        askedByUrl.value = false
        logADiffRequested.value = true
        mainWindowVisible.value = true
    }
}
