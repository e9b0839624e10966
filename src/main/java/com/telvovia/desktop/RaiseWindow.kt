/*
 * Brings the window back from the minimized state and to the front for each nonzero raise count.
 */
package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Desktop

/** Brings the window up and to the front whenever [raiseRequests] has been bumped.
 * Called from the `LaunchedEffect(raiseRequests)`. */
internal fun FrameWindowScope.raiseWindow(raiseRequests: MutableState<Int>) {
    // A count of zero means nothing has been requested yet, so the window is left as it is.
    if (raiseRequests.value == 0) return
    // Restore from the minimized state, then raise and focus.
    window.isMinimized = false
    window.toFront()
    window.requestFocus()
    // Ask the OS to move the app to the foreground; not every platform supports it.
    runCatching { Desktop.getDesktop().requestForeground(true) }
}
