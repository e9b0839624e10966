/*
 * Brings the window forward whenever the raise counter changes to a nonzero value: it is
 * un-minimized, moved to the front and given focus.
 */
package com.telvovia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Desktop

@Composable
private fun FrameWindowScope.raiseWindow(raiseRequests: MutableState<Int>) {
    LaunchedEffect(raiseRequests.value) {
        // Zero means no raise has been requested yet, so the initial launch of the effect does
        // nothing.
        if (raiseRequests.value == 0) return@LaunchedEffect
        window.isMinimized = false
        window.toFront()
        window.requestFocus()
        // Best-effort: also ask for foreground focus; failures are ignored.
        runCatching {
            Desktop.getDesktop().requestForeground(true)
        }
    }
}
