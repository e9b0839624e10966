/*
 * Decides at runtime whether the legal page goes into a JavaFX WebView or is drawn natively. The
 * OS test runs once when the object initializes, but the classpath probe runs again on every read
 * of available.
 */
package com.telvovia.desktop.support

import java.util.Locale

/**
 * Whether the legal page can be shown in a JavaFX `WebView` on this system, or has to be drawn
 * natively instead.
 */
object LegalPage {
    /**
     * True when the operating system name (the `os.name` property, lower-cased) mentions "mac" or "win".
     */
    private val osShipsJavaFx: Boolean =
        (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT).let {
            // These are plain substring tests, so any name that contains either fragment counts; a
            // missing property becomes an empty string and yields false.
            it.contains("mac") || it.contains("win")
        }

    /**
     * Whether the WebView-based legal browser can be shown right now.
     *
     * True only if [osShipsJavaFx] holds *and* `javafx.scene.web.WebView` actually resolves on this
     * classpath.
     */
    val available: Boolean
        get() = osShipsJavaFx && runCatching { Class.forName("javafx.scene.web.WebView") }.isSuccess

    /**
     * Whether the legal page is drawn natively instead of in a WebView; the inverse of [available].
     */
    val drawnNatively: Boolean
        get() = !available
}
