package com.telvovia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension

@Composable
private fun FrameWindowScope.setMinimumWindowSize() {
    // Smallest size the window can be shrunk to.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so the 480 × 640 limit is set once per composition.
        window.minimumSize = Dimension(480, 640)
    }
}
