/*
 * Removes the quick-add focus listener from the frame window when the owning Compose disposable
 * effect is disposed.
 */
package com.telvovia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

private class FocusListenerDisposer(
    private val scope: FrameWindowScope,
    private val focus: QuickAddFocusListener,
) : DisposableEffectResult {
    override fun dispose() {
        scope.window.removeWindowFocusListener(focus)
    }
}
