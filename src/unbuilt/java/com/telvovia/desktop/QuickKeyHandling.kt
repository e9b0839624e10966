/*
 * Consumes a pending quick key: if set, shows the main window and hands the key to go.
 */
package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.QuickKey

private fun handleQuickKey(
    askedByUrl: MutableState<QuickKey?>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
    logADiffRequested: MutableState<Boolean>,
    selectedTab: MutableState<Int>,
) {
    askedByUrl.value?.let { quick ->
        askedByUrl.value = null
        showMainWindow(mainWindowVisible, raiseRequests)
        go(logADiffRequested, selectedTab, quick)
    }
}
