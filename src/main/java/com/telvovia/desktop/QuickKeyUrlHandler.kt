/*
 * Navigates to a quick key that arrived by URL, showing the main window before handing the key to
 * goTo with the log and tab state.
 */
package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.QuickKey

/** A quick key that arrived by URL: clear it, show the main window and go to
 * the key's destination. */
internal fun handleQuickKeyUrl(
    askedByUrl: MutableState<QuickKey?>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
    logADiffRequested: MutableState<Boolean>,
    selectedTab: MutableState<Int>,
) {
    // When no key is pending, nothing changes.
    val key = askedByUrl.value ?: return
    askedByUrl.value = null
    showMainWindow(mainWindowVisible, raiseRequests)
    goTo(logADiffRequested, selectedTab, key)
}
