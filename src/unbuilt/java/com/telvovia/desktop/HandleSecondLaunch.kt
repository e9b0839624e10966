package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.QuickKey
import com.telvovia.desktop.support.TrayRequest

/**
 * Acts on the action left by a second launch - upgrade, log, plan or
 * goals - after clearing it and showing the main window.
 */
class HandleSecondLaunch(
    private val secondLaunch: MutableState<String?>,
    private val mainWindowVisible: MutableState<Boolean>,
    private val raiseRequests: MutableState<Int>,
    private val logADiffRequested: MutableState<Boolean>,
    private val selectedTab: MutableState<Int>,
    private val trayRequest: MutableState<TrayRequest?>,
) {
    fun run() {
        val action = secondLaunch.value
        // Null means no pending action, so the window is neither shown nor changed.
        if (action == null) return
        secondLaunch.value = null
        showMainWindow(mainWindowVisible, raiseRequests)
        // Any other action string is ignored after the window has been shown.
        when (action) {
            "upgrade" -> trayRequest.value = TrayRequest.UPGRADE
            "plan" -> trayRequest.value = TrayRequest.PLAN_SPEND
            "log" -> openQuickKey(logADiffRequested, selectedTab, QuickKey.LOG_A_DIFF)
            "goals" -> openQuickKey(logADiffRequested, selectedTab, QuickKey.MY_GOALS)
        }
    }
}
