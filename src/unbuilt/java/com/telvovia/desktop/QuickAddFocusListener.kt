/*
 * Holds a MutableState point of the same type that the tray icon listener sets on a primary click,
 * and resets it whenever the window loses focus.
 */
package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import java.awt.Point
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

internal class QuickAddFocusListener(
    private val quickAddAt: MutableState<Point?>,
) : WindowAdapter() {
    override fun windowLostFocus(e: WindowEvent) {
        // Losing focus clears the point to null.
        setQuickAddAt(quickAddAt, null)
    }
}
