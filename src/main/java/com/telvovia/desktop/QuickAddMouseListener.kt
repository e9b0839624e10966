/*
 * Records where the left mouse button was released, in screen coordinates, into the given state.
 */
package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

// Mouse listener that stores the on-screen position of a released left click.
internal class QuickAddMouseListener(
    private val quickAddAt: MutableState<java.awt.Point?>,
) : MouseAdapter() {
    override fun mouseReleased(e: MouseEvent) {
        // Releases of the right and middle buttons are ignored.
        if (e.button != MouseEvent.BUTTON1) return
        quickAddAt.value = Point(e.xOnScreen, e.yOnScreen)
    }
}
