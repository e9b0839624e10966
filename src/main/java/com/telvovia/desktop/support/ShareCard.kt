/*
 * Turns a composable card into a shareable picture or shares plain text. A caller gets a layer
 * from rememberLayer and attaches recording(layer) to the card, so each draw pass both fills the
 * layer and paints it on screen. Later it passes the same layer to saveAsPng or copyPicture, which
 * read back the last recorded frame, convert it to an AWT image and return a localized snackbar
 * message. platform chooses between clipboard and file sharing from the OS name.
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
import com.telvovia.desktop.generated.resources.share_picture_copied
import com.telvovia.desktop.generated.resources.share_saved_to

import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File

import javax.imageio.ImageIO

import org.jetbrains.compose.resources.getString

/**
 * Captures a card into a GraphicsLayer via drawWithContent (record + drawLayer); toImageBitmap()
 * then gives an ImageBitmap, converted to a java.awt image for ImageIO or the clipboard.
 */
object ShareCard {
    /** Modifier that records [layer] around the composable's draw so [saveAsPng] can grab it. */
    fun recording(layer: GraphicsLayer): Modifier = Modifier.drawWithContent {
        // record only captures the drawing into the layer; the next line paints the layer, and
        // without it the card would not appear on screen.
        layer.record { this@drawWithContent.drawContent() }
        drawLayer(layer)
    }

    /**
     * The layer's lifetime is tied to the composition, so the same instance must be passed to
     * recording and to the share calls.
     */
    @Composable
    fun rememberLayer(): GraphicsLayer = rememberGraphicsLayer()

    /** Asks for a file (pre-filled with [suggestedName]), writes the PNG, and returns a snackbar message. */
    suspend fun saveAsPng(layer: GraphicsLayer, suggestedName: String, dialogTitle: String): String {
        val dialog = FileDialog(null as Frame?, dialogTitle, FileDialog.SAVE).apply {
            file = suggestedName
            isVisible = true // blocks until the user chooses or cancels
        }
        dialog.dispose()
        // A null file means the dialog was cancelled, so nothing is written.
        val chosen = dialog.file ?: return getString(Res.string.share_not_saved)
        // The extension is added only when missing, ignoring case: "card" becomes "card.png",
        // while "Card.PNG" is kept as is.
        val target = File(dialog.directory, if (chosen.endsWith(".png", ignoreCase = true)) chosen else "$chosen.png")
        val awtImage = layer.toImageBitmap().toAwtImage()
        // A false result (no PNG writer) and any thrown exception both end up as false.
        val written = runCatching { ImageIO.write(awtImage, "png", target) }.getOrDefault(false)
        return if (!written) getString(Res.string.share_could_not_save)
        else getString(Res.string.share_saved_to, target.name)
    }

    enum class SharePlatform { LINUX_CLIPBOARD, SAVE_FILE }

    /**
     * A missing os.name becomes an empty string and so maps to SAVE_FILE; "Linux" maps to
     * LINUX_CLIPBOARD and "Mac OS X" to SAVE_FILE.
     */
    fun platform(osName: String = System.getProperty("os.name") ?: ""): SharePlatform =
        if (osName.contains("linux", ignoreCase = true)) SharePlatform.LINUX_CLIPBOARD
        else SharePlatform.SAVE_FILE

    /**
     * Offers only imageFlavor.
     */
    private class ImageSelection(private val image: java.awt.Image) : Transferable {
        override fun getTransferDataFlavors() = arrayOf(DataFlavor.imageFlavor)
        override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.imageFlavor
        /**
         * Throws for any other flavor, as the Transferable contract expects.
         */
        override fun getTransferData(flavor: DataFlavor): Any =
            if (isDataFlavorSupported(flavor)) image else throw UnsupportedFlavorException(flavor)
    }

    /** Puts [image] on [clipboard] as an image; returns whether that succeeded. */
    fun copyImage(
        image: java.awt.image.BufferedImage,
        clipboard: Clipboard = Toolkit.getDefaultToolkit().systemClipboard,
    ): Boolean = runCatching { clipboard.setContents(ImageSelection(image), null) }.isSuccess

    /** Copies the card as an image to [clipboard] (the system one by default) and returns a snackbar message. */
    suspend fun copyPicture(layer: GraphicsLayer, clipboard: Clipboard? = null): String {
        val image = layer.toImageBitmap().toAwtImage()
        // Branching lets copyImage's default system clipboard apply when no clipboard is given.
        val copied = if (clipboard != null) copyImage(image, clipboard) else copyImage(image)
        return if (copied) getString(Res.string.share_picture_copied)
        else getString(Res.string.share_could_not_save)
    }

    /**
     * Best-effort copy of [text] to the system clipboard. No-op on headless or restricted
     * environments rather than crashing.
     */
    fun copyToClipboard(text: String) {
        // Any exception is swallowed, so callers get no signal of failure.
        runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        }
    }
}
