/*
 * Suspends while ShareCard.saveAsPng writes the snapshot, then stores its returned string in
 * status so state observers see the result.
 */
package com.telvovia.desktop.goals

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.telvovia.desktop.support.ShareCard

/// Saves the goal share card snapshot in [layer] as a PNG and reports the outcome in [status].
internal suspend fun saveGoalShareCard(
    layer: GraphicsLayer,
    fileName: String,
    dialogTitle: String,
    status: MutableState<String?>,
) {
    status.value = ShareCard.saveAsPng(layer, fileName, dialogTitle)
}
