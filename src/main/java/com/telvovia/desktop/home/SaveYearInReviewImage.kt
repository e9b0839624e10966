package com.telvovia.desktop.home

import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.toAwtImage

import com.telvovia.domain.YearInReview

import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File

import javax.imageio.ImageIO

/**
 * Render the captured review image to a PNG the user picks and copy the text caption.
 *
 * A save that never chose a file writes nothing.
 */
internal suspend fun saveYearInReviewImage(
    layer: GraphicsLayer,
    saveTitle: String,
    summary: YearInReview.Summary,
    caption: String,
    onDone: () -> Unit,
) {
    // The layer is turned into an image before the dialog opens, so the saved PNG is the capture
    // as it stood when saving began.
    val image = layer.toImageBitmap().toAwtImage()
    val dialog =
        FileDialog(null as Frame?, saveTitle, FileDialog.SAVE).apply {
            file = "TelvoVia ${summary.year}.png"
        }
    // Showing the save dialog blocks until it closes, so the file and directory are read only
    // after the user picks or cancels.
    dialog.isVisible = true
    dialog.dispose()
    val chosen = dialog.file ?: return // the save was cancelled — write nothing
    // This forces the extension onto the name, so "review" becomes "review.png".
    val name = if (chosen.endsWith(".png")) chosen else "$chosen.png"
    ImageIO.write(image, "png", File(dialog.directory ?: "", name))

    // Copy the caption so it can be pasted alongside the saved image.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(caption), null)
    onDone()
}
