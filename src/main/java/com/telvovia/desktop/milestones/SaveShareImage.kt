package com.telvovia.desktop.milestones

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer

import com.telvovia.desktop.support.ShareCard

/**
 * Saves the share card rendered in [layer] as a PNG via [ShareCard.saveAsPng]
 * and stores the resulting status message in [status].
 */
internal suspend fun saveShareImage(
    layer: GraphicsLayer,
    saveImageFileName: String,
    saveImageDialogTitle: String,
    status: MutableState<String?>,
) {
    val result = ShareCard.saveAsPng(
        layer,
        saveImageFileName,
        saveImageDialogTitle,
    )
    // Stores whatever message saveAsPng returns, so a null result also clears any earlier status.
    status.value = result
}
