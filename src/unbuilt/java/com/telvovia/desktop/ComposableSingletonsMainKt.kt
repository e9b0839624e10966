/*
 * Builds the desktop window's content: it sets a minimum size on the AWT frame once, then draws
 * AppRoot on a full-size surface inside the app theme.
 */
package com.telvovia.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension

internal val windowContent: @Composable FrameWindowScope.() -> Unit = {
    // Keep the window from being resized below this floor.
    LaunchedEffect(Unit) {
        // Keying the effect on Unit runs it once, when the content enters composition, and
        // Dimension takes the width of 480 first and the height of 640 second.
        window.minimumSize = Dimension(480, 640)
    }
    TelvoViaTheme {
        // Filling the whole window with Theme.background means any area AppRoot leaves empty still
        // shows the theme colour.
        Surface(modifier = Modifier.fillMaxSize(), color = Theme.background) {
            AppRoot()
        }
    }
}
