/*
 * Saves a rendered share card as a PNG, then writes the resulting message into caller-held Compose
 * state so the UI can show it.
 */
package com.telvovia.desktop.milestones

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer

import com.telvovia.desktop.support.ShareCard

/**
 * Saves the card's [GraphicsLayer] as a PNG through [ShareCard.saveAsPng] and stores
 * the returned message in [status].
 */
suspend fun saveMilestoneShare(
    layer: GraphicsLayer,
    saveImageFileName: String,
    saveImageDialogTitle: String,
    status: MutableState<String?>,
) {
    val message = ShareCard.saveAsPng(layer, saveImageFileName, saveImageDialogTitle)
    // Set only after the suspending save has returned.
    status.value = message
}
