/*
 * Provides the intro video as a local file. available requires a macOS or Windows os.name and the
 * bundled resource; extract returns null otherwise, then prefers RemoteVideoSlot's cached clip
 * before copying the resource.
 */
package com.telvovia.desktop.support

import java.io.File

object FirstRunVideoFile {
    private const val RESOURCE = "/first-run.mp4"

    // The intro video is only offered on macOS and Windows.
    private val osSupportsVideo =
        (System.getProperty("os.name") ?: "").lowercase().let { it.contains("mac") || it.contains("win") }

    val available: Boolean
        get() = osSupportsVideo && FirstRunVideoFile::class.java.getResource(RESOURCE) != null

    fun extract(): File? {
        if (!available) return null
        RemoteVideoSlot.cachedClip()?.let { return it }
        return runCatching {
            // Each call without a cached clip writes a fresh temp file.
            val tmp = File.createTempFile("telvovia-intro", ".mp4").apply { deleteOnExit() }
            FirstRunVideoFile::class.java.getResourceAsStream(RESOURCE)!!.use { src ->
                tmp.outputStream().use { out -> src.copyTo(out) }
            }
            tmp
        }.onFailure {
            IntroVideoLog.why("extract failed: ${it.javaClass.simpleName} ${it.message?.take(80)}")
        }.getOrNull()
    }
}
