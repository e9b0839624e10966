/*
 * Saves a card layer as a PNG through a titled save dialog and puts the returned message into
 * caller-held Compose state.
 */
package com.telvovia.desktop.recap

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer

import com.telvovia.desktop.support.ShareCard

/**
 * Save the shareable card layer as a PNG through a save dialog (via [ShareCard.saveAsPng])
 * and surface the outcome in [notice].
 */
internal suspend fun saveAsPngToNotice(
    layer: GraphicsLayer,
    saveFileName: String,
    saveDialogTitle: String,
    notice: MutableState<String?>,
) {
    // Set only once the suspending save finishes, overwriting the previous notice.
    notice.value = ShareCard.saveAsPng(layer, saveFileName, saveDialogTitle)
}
