/*
 * Copies a rendered card layer to the clipboard and writes the returned message into caller-held
 * Compose state.
 */
package com.telvovia.desktop.recap

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer

import com.telvovia.desktop.support.ShareCard

/**
 * Copy the shareable card layer to the clipboard (via [ShareCard.copyPicture]) and
 * surface the outcome in [notice].
 */
internal suspend fun copyPictureToNotice(layer: GraphicsLayer, notice: MutableState<String?>) {
    // Assigned only after the suspending copy returns, replacing any earlier notice.
    notice.value = ShareCard.copyPicture(layer)
}
