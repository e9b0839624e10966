/*
 * Detaches the given focus listener from the scope's AWT window when the owning DisposableEffect
 * leaves composition.
 */
package com.telvovia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowFocusListener

internal class WindowFocusRemover(
    private val scope: FrameWindowScope,
    private val focus: WindowFocusListener,
) : DisposableEffectResult {
    override fun dispose() {
        scope.window.removeWindowFocusListener(focus)
    }
}
