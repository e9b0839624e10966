package com.telvovia.desktop.support

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** One row of a choose-one picker. */
internal data class PickTile(
    val icon: ImageVector,
    val tint: Color,
    val label: String,
    val selected: Boolean,
    val value: String,
    val onClick: () -> Unit,
)
