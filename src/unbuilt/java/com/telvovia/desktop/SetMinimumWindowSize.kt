/*
 * Sets a fixed lower bound on the window's size.
 */
package com.telvovia.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension

class SetMinimumWindowSize(private val thisWindow: FrameWindowScope) {
    fun run() {
        // The bound is 480 wide by 640 high.
        thisWindow.window.minimumSize = Dimension(480, 640)
    }
}
