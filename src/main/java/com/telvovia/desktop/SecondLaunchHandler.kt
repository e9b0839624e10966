/*
 * Turns an action word from a second launch into navigation. The main window is shown first, and
 * jump-list words are recorded. Each known word then either sets a tray request or goes to a
 * quick-key screen.
 */
package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.ButtonTags
import com.telvovia.desktop.support.QuickKey
import com.telvovia.desktop.support.TrayRequest

/** Handle an action token passed on by a second launch: clear it, show the main
 * window and route the action to its screen. Jump-list actions are recorded. */
internal fun handleSecondLaunch(
    secondLaunch: MutableState<String?>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
    logADiffRequested: MutableState<Boolean>,
    selectedTab: MutableState<Int>,
    trayRequest: MutableState<TrayRequest?>,
) {
    // A null action means nothing is pending, so the call does nothing.
    val action = secondLaunch.value ?: return
    secondLaunch.value = null
    showMainWindow(mainWindowVisible, raiseRequests)
    if (setOf("log", "goals", "upgrade", "plan").contains(action)) {
        ButtonTags.record("jump_list", "open", action)
    }
    // An unrecognised word matches no branch, so only the window is shown.
    when (action) {
        "upgrade" -> trayRequest.value = TrayRequest.UPGRADE
        "feedback" -> trayRequest.value = TrayRequest.FEEDBACK_PUSH
        "log" -> goTo(logADiffRequested, selectedTab, QuickKey.LOG_A_DIFF)
        "plan" -> trayRequest.value = TrayRequest.PLAN_SPEND
        "goals" -> goTo(logADiffRequested, selectedTab, QuickKey.MY_GOALS)
    }
}
