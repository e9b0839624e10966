package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/** Remembers where the tray icon was clicked, so the quick-add panel opens beside it. */
internal class TrayIconListener(
    private val quickAddAt: MutableState<Point?>,
) : MouseAdapter() {
    override fun mouseReleased(e: MouseEvent) {
        // Only primary-button releases count, stored as screen coordinates rather than
        // icon-relative ones.
        if (e.button == MouseEvent.BUTTON1) quickAddAt.value = Point(e.xOnScreen, e.yOnScreen)
    }
}
