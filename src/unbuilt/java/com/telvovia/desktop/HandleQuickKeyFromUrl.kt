package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.QuickKey

/** Acts on a quick key asked for by URL: clears it, shows the main
 *  window and opens the key. */
class HandleQuickKeyFromUrl(
    private val askedByUrl: MutableState<QuickKey?>,
    private val mainWindowVisible: MutableState<Boolean>,
    private val raiseRequests: MutableState<Int>,
    private val logADiffRequested: MutableState<Boolean>,
    private val selectedTab: MutableState<Int>,
) {
    fun run() {
        val key = askedByUrl.value
        // With no key pending, nothing is shown or opened.
        if (key == null) return
        askedByUrl.value = null
        // The window is shown and raised before the key is opened.
        showMainWindow(mainWindowVisible, raiseRequests)
        openQuickKey(logADiffRequested, selectedTab, key)
    }
}
