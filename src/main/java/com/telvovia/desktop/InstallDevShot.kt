/*
 * Sets a minimum size on the frame window, then hands that window to DevShot.
 */
package com.telvovia.desktop

import androidx.compose.ui.window.FrameWindowScope
import com.telvovia.desktop.support.DevShot
import java.awt.Dimension

internal fun FrameWindowScope.installDevShot() {
    // Keeps the window from shrinking below 820x600.
    window.minimumSize = Dimension(820, 600)
    DevShot.install(window)
}
