package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Desktop

/** Brings the window to the front when the raise request count is
 *  non-zero; failures of the foreground request are ignored. */
class RaiseWindowForeground(
    private val thisWindow: FrameWindowScope,
    private val raiseRequests: MutableState<Int>,
) {
    fun run() {
        // A zero count means no raise has been asked for, so the window is left alone.
        if (raiseRequests.value == 0) return
        thisWindow.window.isMinimized = false
        thisWindow.window.toFront()
        thisWindow.window.requestFocus()
        // requestForeground throws where the platform lacks support; runCatching drops that so the
        // earlier steps still stand.
        runCatching { Desktop.getDesktop().requestForeground(true) }
    }
}
