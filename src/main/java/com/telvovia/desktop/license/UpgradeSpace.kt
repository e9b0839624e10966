package com.telvovia.desktop.license

import androidx.compose.ui.unit.Dp

/**
 * Space available to the upgrade card in its host, plus the callback that opens a
 * legal document.
 */
class UpgradeSpace(
    val maxHeight: Dp,
    val rowWidth: Dp,
    val inline: Boolean,
    val openLegal: (String) -> Unit,
)
