/*
 * Saves each specified window position the flow emits to the widget store, with x and y truncated
 * to whole numbers.
 */
package com.telvovia.desktop.widget

import androidx.compose.ui.window.WindowPosition
import com.telvovia.desktop.support.DesktopWidgetStore
import kotlinx.coroutines.flow.FlowCollector

internal class WindowPositionCollector(
    private val store: DesktopWidgetStore
) : FlowCollector<WindowPosition> {
    override suspend fun emit(value: WindowPosition) {
        // An unspecified position has no coordinates to keep, so nothing is saved for it.
        if (!value.isSpecified) return
        // Float-to-Int conversion truncates toward zero, so an x of 120.7 is stored as 120.
        store.savePosition(value.x.value.toInt(), value.y.value.toInt())
    }
}
