/*
 * Stores the widget's showing flag and screen position as text entries in a properties file in the
 * given directory. Each getter reads the file again. Each setter reads it, applies one change and
 * rewrites the whole file, so other keys are kept. Read and write failures are swallowed.
 */
package com.telvovia.desktop.support

import java.io.File
import java.util.Properties

/**
 * Desktop-local preferences for the floating widget.
 */
class DesktopWidgetStore(directory: File = AppStorageDirectory.resolve()) {
    private val file = File(directory, "preferences.properties")

    /**
     * A missing value, or one other than exactly "true" or "false", gives false.
     */
    fun isShowing(): Boolean = read()
        .getProperty(KEY_SHOWING)
        ?.toBooleanStrictOrNull()
        ?: false

    fun setShowing(showing: Boolean) = write { it.setProperty(KEY_SHOWING, showing.toString()) }

    fun position(): Pair<Int, Int>? {
        val properties = read()
        // Both coordinates must parse as integers, so an x of "120" with a y of "abc" gives null.
        val x = properties.getProperty(KEY_X)?.toIntOrNull() ?: return null
        val y = properties.getProperty(KEY_Y)?.toIntOrNull() ?: return null
        return x to y
    }

    fun savePosition(x: Int, y: Int) = write {
        it.setProperty(KEY_X, x.toString())
        it.setProperty(KEY_Y, y.toString())
    }

    private fun read(): Properties {
        val properties = Properties()
        runCatching {
            // A missing or unreadable file leaves the properties empty, so the getters fall back
            // to their defaults.
            if (file.exists()) {
                file.inputStream().use(properties::load)
            }
        }
        return properties
    }

    private fun write(change: (Properties) -> Unit) {
        val properties = read()
        change(properties)
        runCatching {
            // This creates the directory on the first save, and a failed write is silently
            // dropped.
            file.parentFile?.mkdirs()
            file.outputStream().use { properties.store(it, "Keep the Diff preferences") }
        }
    }

    private companion object {
        const val KEY_SHOWING = "desktopWidget"
        const val KEY_X = "desktopWidgetX"
        const val KEY_Y = "desktopWidgetY"
    }
}
