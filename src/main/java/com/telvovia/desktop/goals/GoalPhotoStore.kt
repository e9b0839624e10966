/*
 * Stores goal photos as files in a GoalPhotos folder under the app storage directory, each
 * addressed by a bare filename reference. save decodes a chosen image with subsampling, shrinks it
 * with downscaled, flattens it onto white and writes a JPEG through a temp file, returning a new
 * random name. store instead writes bytes that are already encoded, unchanged, once they are shown
 * to decode. file, data and delete resolve references only against the default folder, while save
 * and store accept another folder.
 */
package com.telvovia.desktop.goals

import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.replaceFileAtomically
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.roundToInt

/// File-backed photo storage: photos live as JPEGs in `GoalPhotos/<UUID>.jpg`, referenced by their
/// relative filename. Saving downscales to [MAXIMUM_PIXEL_DIMENSION] on the longest side and re-encodes as JPEG.
internal object GoalPhotoStore {
    /// Longest side, in pixels, of a stored photo.
    const val MAXIMUM_PIXEL_DIMENSION = 1600
    private const val QUALITY = 0.82f

    class UnreadableImage : Exception("unreadable image")

    private val directory: File get() = File(AppStorageDirectory.resolve(), "GoalPhotos")

    fun file(reference: String): File = File(directory, reference)

    /// Copies [source] into the photo directory as a downscaled JPEG and returns its relative filename.
    /// Throws [UnreadableImage] when no image reader accepts the file or the JPEG can't be written.
    fun save(source: File, storageDirectory: File = directory): String {
        val image = decodeSubsampled(source)
        val scaled = downscaled(image)
        /**
         * A random UUID name means a save never overwrites an earlier photo.
         */
        val reference = UUID.randomUUID().toString() + ".jpg"
        storageDirectory.mkdirs()
        val destination = File(storageDirectory, reference)
        val temp = File(destination.parentFile, destination.name + ".tmp")
        // JPEG has no alpha channel, so composite a clean opaque image before encoding.
        val opaque = BufferedImage(scaled.width, scaled.height, BufferedImage.TYPE_INT_RGB)
        val graphics = opaque.createGraphics()
        /**
         * Transparent pixels from the ARGB scaled image are painted white here.
         */
        graphics.drawImage(scaled, 0, 0, Color.WHITE, null)
        graphics.dispose()
        /**
         * ImageIO.write returns false when no JPEG writer accepts the image; both failure paths
         * delete the temp file before throwing, so no partial file is left.
         */
        val wrote = try {
            ImageIO.write(opaque, "jpg", temp)
        } catch (_: IOException) {
            temp.delete()
            throw UnreadableImage()
        }
        if (!wrote) {
            temp.delete()
            throw UnreadableImage()
        }
        try {
            replaceFileAtomically(temp, destination)
        } catch (_: IOException) {
            temp.delete()
            throw UnreadableImage()
        }
        return reference
    }

    fun data(reference: String): ByteArray? {
        // Returns null for a missing reference or one that names a directory.
        val photo = file(reference).takeIf(File::isFile) ?: return null
        return photo.readBytes()
    }

    /// Writes already-encoded photo bytes into the photo directory under a validated relative [reference];
    /// returns whether the bytes decoded as an image and were stored.
    fun store(reference: String, bytes: ByteArray, storageDirectory: File = directory): Boolean {
        // Accepts only a bare filename: "a/b.jpg" has name "b.jpg" and is rejected, as is an empty
        // reference.
        if (reference.isEmpty() || reference != File(reference).name) return false
        // Decoding only validates the bytes; they are written as given, not re-encoded or resized.
        runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return false
        storageDirectory.mkdirs()
        val destination = File(storageDirectory, reference)
        val temp = File(destination.parentFile, destination.name + ".tmp")
        return try {
            temp.writeBytes(bytes)
            // A failed replace leaves any existing destination in place and removes the temp file.
            replaceFileAtomically(temp, destination)
            true
        } catch (_: IOException) {
            temp.delete()
            false
        }
    }

    fun delete(reference: String?) {
        if (reference.isNullOrEmpty()) return
        file(reference).delete()
    }

    private fun decodeSubsampled(source: File): BufferedImage {
        // A null stream and a missing reader both surface as UnreadableImage, the same error save
        // reports for write failures.
        val stream = ImageIO.createImageInputStream(source) ?: throw UnreadableImage()
        try {
            val readers = ImageIO.getImageReaders(stream)
            val reader = readers.asSequence().firstOrNull() ?: throw UnreadableImage()
            try {
                reader.input = stream
                // Subsample while decoding when the source is much larger than the max, so memory stays bounded.
                val subsampling = subsamplingFor(reader.getWidth(0), reader.getHeight(0), MAXIMUM_PIXEL_DIMENSION)
                val param = reader.defaultReadParam
                // Offsets 0,0 keep every factor-th pixel from the top-left corner, so a 6000-pixel
                // side read with factor 3 becomes 2000.
                param.setSourceSubsampling(subsampling, subsampling, 0, 0)
                return reader.read(0, param)
            } finally {
                // Dispose runs even when read throws, and the stream is closed after it.
                reader.dispose()
            }
        } finally {
            stream.close()
        }
    }

    /// Integer subsampling factor that brings the longest side near [max]; 1 when no reduction applies.
    internal fun subsamplingFor(width: Int, height: Int, max: Int): Int {
        val longest = maxOf(width, height)
        if (longest <= 0 || max <= 0) return 1
        // Integer division rounds down: 6000 over 1600 gives 3, but 3000 over 1600 gives 1, so the
        // decoded image can stay nearly twice max and downscaled finishes the reduction.
        return (longest / max).coerceAtLeast(1)
    }

    private fun downscaled(source: BufferedImage): BufferedImage {
        val longest = maxOf(source.width, source.height)
        if (longest <= MAXIMUM_PIXEL_DIMENSION) return source
        // Keeps the aspect ratio: a decoded 3000x2000 gives ratio 1600/3000, so 1600x1067 after
        // rounding.
        val ratio = MAXIMUM_PIXEL_DIMENSION.toDouble() / longest
        val width = (source.width * ratio).roundToInt()
        val height = (source.height * ratio).roundToInt()
        val resized = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val graphics = resized.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        graphics.drawImage(source, 0, 0, width, height, null)
        graphics.dispose()
        return resized
    }
}
