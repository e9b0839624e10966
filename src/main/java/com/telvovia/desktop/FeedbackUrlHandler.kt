/*
 * Acts only on a true flag, and shows the main window before setting the tray request to the
 * feedback push.
 */
package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.TrayRequest

/** A feedback request that arrived by URL: clear it, show the main window and
 * request the feedback push. */
internal fun handleFeedbackUrl(
    feedbackByUrl: MutableState<Boolean>,
    trayRequest: MutableState<TrayRequest?>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    // A false flag returns at once and leaves all state untouched.
    if (!feedbackByUrl.value) return
    feedbackByUrl.value = false
    showMainWindow(mainWindowVisible, raiseRequests)
    trayRequest.value = TrayRequest.FEEDBACK_PUSH
}
