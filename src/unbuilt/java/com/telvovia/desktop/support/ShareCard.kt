/*
 * Exports drawn Compose content for sharing: the recording modifier captures each draw into a
 * GraphicsLayer, and saveAsPng later turns that layer into a PNG file and returns a localized
 * status string. The layer must be drawn through recording before saving, so it holds content to
 * export.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.share_could_not_save
import com.telvovia.desktop.generated.resources.share_not_saved
import com.telvovia.desktop.generated.resources.share_saved_to
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import javax.imageio.ImageIO
import org.jetbrains.compose.resources.getString

/** Renders a recorded [GraphicsLayer] to a PNG and copies text captions to the clipboard. */
object ShareCard {
    /** Records the content into [layer] and draws it from there. */
    fun recording(layer: GraphicsLayer): Modifier = Modifier.drawWithContent {
        // Re-recording on every draw pass keeps the layer at the latest frame.
        layer.record { this@drawWithContent.drawContent() }
        // Recording alone does not paint, so the layer is drawn back to keep content visible.
        drawLayer(layer)
    }

    @Composable
    fun rememberLayer(): GraphicsLayer = rememberGraphicsLayer()

    /** Opens a Save dialog, writes the [layer] bitmap as a PNG, and returns a one-line status
     *  message. */
    suspend fun saveAsPng(layer: GraphicsLayer, suggestedName: String, dialogTitle: String): String {
        val dialog = FileDialog(null as Frame?, dialogTitle, FileDialog.SAVE)
        dialog.file = suggestedName
        // The dialog is modal, so this blocks until the user confirms or cancels.
        dialog.isVisible = true
        dialog.dispose()
        // A cancelled dialog leaves file null.
        val chosen = dialog.file ?: return getString(Res.string.share_not_saved)
        // Case is ignored, so "card.PNG" stays as it is and "card" becomes "card.png".
        val target = File(dialog.directory, if (chosen.endsWith(".png", true)) chosen else "$chosen.png")
        val image = layer.toImageBitmap().toAwtImage()
        // A thrown I/O error counts as false, like a missing writer.
        val written = runCatching { ImageIO.write(image, "png", target) }.getOrDefault(false)
        return if (written) getString(Res.string.share_saved_to, target.name)
        else getString(Res.string.share_could_not_save)
    }

    fun copyToClipboard(text: String) {
        // Failures are swallowed, and the copy simply does not happen.
        runCatching {
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(StringSelection(text), null)
        }
    }
}
