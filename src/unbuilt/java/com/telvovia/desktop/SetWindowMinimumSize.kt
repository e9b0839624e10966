/*
 * Sets the window's minimum size to 480 pixels wide and 640 tall.
 */
package com.telvovia.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension

fun FrameWindowScope.setWindowMinimumSize() {
    window.minimumSize = Dimension(480, 640)
}
