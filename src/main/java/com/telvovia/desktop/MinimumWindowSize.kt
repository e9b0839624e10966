package com.telvovia.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension

/**
 * Keeps the window from being shrunk below 480 by 640.
 */
fun FrameWindowScope.setMinimumWindowSize() {
    // Dimension takes width then height, so 480 wide by 640 tall.
    window.minimumSize = Dimension(480, 640)
}
