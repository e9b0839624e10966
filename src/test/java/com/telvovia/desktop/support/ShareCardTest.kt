/*
 * Renders a red box through ShareCard's recording modifier in an off-screen scene, then copies the
 * captured layer to a private clipboard and checks the copied picture. The layer is caught in a
 * local variable during composition, so render must run before copyPicture uses it. The picture is
 * then written and read back as PNG, to check that its size and colour survive.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.share_picture_copied
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** A card recorded through ShareCard comes out as a picture that survives a PNG round trip. */
class ShareCardTest {
    @Test
    fun recordedCardIsCopiedAsAPictureThatWritesAsPng() = runBlocking {
        var layer: GraphicsLayer? = null
        // Density 1 makes 40 by 30 dp exactly 40 by 30 pixels.
        val scene = ImageComposeScene(40, 30, Density(1f)) {
            val l = ShareCard.rememberLayer().also { layer = it }
            Box(ShareCard.recording(l).size(40.dp, 30.dp).background(Color.Red))
        }
        scene.render()
        // A named Clipboard instance keeps the test off the system clipboard.
        val clipboard = Clipboard("test")
        // copyPicture returns the confirmation text shown to the user.
        assertEquals(getString(Res.string.share_picture_copied), ShareCard.copyPicture(layer!!, clipboard))
        val copied = clipboard.getData(DataFlavor.imageFlavor) as BufferedImage
        val png = File.createTempFile("card", ".png").apply { deleteOnExit() }
        ImageIO.write(copied, "png", png)
        val decoded = ImageIO.read(png)
        assertEquals(40, decoded.width)
        assertEquals(30, decoded.height)
        // The centre pixel is opaque red, the box's colour, after the PNG round trip.
        assertEquals(0xFFFF0000.toInt(), decoded.getRGB(20, 15))
        // The clipboard offers the picture only as an image.
        assertThrows(UnsupportedFlavorException::class.java) {
            clipboard.getContents(null).getTransferData(DataFlavor.stringFlavor)
        }
        scene.close()
    }
}
