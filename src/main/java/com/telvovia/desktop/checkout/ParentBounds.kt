/*
 * Captures a showing frame's screen rectangle so it can be handed on as one comma-separated
 * argument. ofActiveWindow picks the frame, scales its AWT geometry on Windows and adds a
 * title-bar height off macOS, and arg flattens the result to four or five fields.
 */
package com.telvovia.desktop.checkout

import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Window

/**
 * The parent window's position + size in screen pixels.
 *
 * On Windows the AWT geometry is scaled by `GraphicsConfiguration.defaultTransform.scaleX`; elsewhere
 * it is used as is.
 *
 * [titleBar] is the OS chrome above the content: null on macOS, else the top-edge inset (when it lies
 * in 1..120) in the same scaled px. It travels as an optional 5th field of [arg].
 */
data class ParentBounds(val x: Int, val y: Int, val width: Int, val height: Int, val titleBar: Int? = null) {
    /** The "x,y,width,height" or "x,y,width,height,titleBar" argument. */
    fun arg(): String = if (titleBar == null) "$x,$y,$width,$height" else "$x,$y,$width,$height,$titleBar"

    companion object {
        /** The active (or else the largest) showing frame's bounds, or null when headless or none is showing. */
        fun ofActiveWindow(): ParentBounds? {
            if (GraphicsEnvironment.isHeadless()) return null
            // Ties in area go to the first frame in getWindows order, since maxByOrNull keeps the
            // first maximum.
            val win = Window.getWindows()
                .filter { it.isShowing && it is Frame }
                .let { wins -> wins.firstOrNull { it.isActive } ?: wins.maxByOrNull { it.width * it.height } }
                ?: return null
            // A missing os.name becomes empty and matches no prefix, so scale 1 is used and a
            // title bar is measured.
            val os = System.getProperty("os.name").orEmpty()
            // Example: at 150% scaling scaleX is 1.5, so AWT x=100 and width=800 become 150 and
            // 1200; a missing graphics configuration falls back to factor 1.
            val k = if (os.startsWith("Windows", ignoreCase = true)) {
                win.graphicsConfiguration?.defaultTransform?.scaleX ?: 1.0
            } else 1.0
            // Top-edge chrome height: none on macOS, elsewhere only a plausible frame inset.
            val tb = if (os.startsWith("Mac", ignoreCase = true)) null
                else (win as? Frame)?.insets?.top?.takeIf { it in 1..120 }?.let { Math.round(it * k).toInt() }
            // Math.round gives a Long, hence toInt; an inset of 31 at scale 1.25 becomes 39 (from
            // 38.75), while an inset of 0 or above 120 leaves titleBar null.
            return ParentBounds(
                Math.round(win.x * k).toInt(), Math.round(win.y * k).toInt(),
                Math.round(win.width * k).toInt(), Math.round(win.height * k).toInt(), tb,
            )
        }
    }
}
