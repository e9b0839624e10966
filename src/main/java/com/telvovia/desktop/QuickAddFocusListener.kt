/*
 * Hides the Quick Add popover by clearing its stored position to null whenever the watched window
 * loses focus.
 */
package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import java.awt.Point
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * Dismiss the Quick Add popover when it loses focus.
 */
internal class QuickAddFocusListener(
    private val quickAddAt: MutableState<Point?>,
) : WindowAdapter() {
    override fun windowLostFocus(e: WindowEvent) {
        quickAddAt.value = null
    }
}
