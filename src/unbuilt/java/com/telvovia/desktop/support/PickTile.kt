package com.telvovia.desktop.support

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** One pickable tile: an icon, a tint, a label, the current-pick flag, and the click action. */
data class PickTile(
    val icon: ImageVector,
    val tint: Color,
    val label: String,
    val selected: Boolean,
    val onClick: () -> Unit,
)
