/*
 * Persists the Goals view toggle as one key in a properties file. load reads the file and maps the
 * stored text to a mode. save first reads the whole file, replaces only its own key and writes
 * everything back, so any other keys in the file survive. Both go through read, which returns an
 * empty Properties when the file is absent or fails to load.
 */
package com.telvovia.desktop.goals

import com.telvovia.desktop.support.AppStorageDirectory
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Remembers the Goals screen's view toggle (the [GoalsViewMode]) across
 * restarts.
 *
 * Stores a small `preferences.properties` file in [AppStorageDirectory]. All
 * reads and writes are best-effort and never throw: a missing file, unreadable
 * directory, or corrupt properties just fall back to the default
 * ([GoalsViewMode.CARDS]).
 */
class GoalsViewPreferenceStore(
    directory: File = AppStorageDirectory.resolve(),
) {
    private val file = File(directory, "preferences.properties")

    /** The remembered view; defaults to [GoalsViewMode.CARDS]. */
    fun load(): GoalsViewMode {
        val raw = read().getProperty(KEY)
        // Any value other than exactly "squares", including a missing key or different casing,
        // maps to CARDS.
        return if (raw == "squares") GoalsViewMode.SQUARES else GoalsViewMode.CARDS
    }

    /** Persists [mode]. Best-effort: never throws. */
    fun save(mode: GoalsViewMode) {
        val properties = read()
        properties.setProperty(KEY, if (mode == GoalsViewMode.SQUARES) "squares" else "cards")
        runCatching {
            // Creates the storage directory on first save; mkdirs' result is ignored, and a later
            // write failure is swallowed by runCatching.
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { properties.store(it, "Keep the Diff preferences") }
        }
    }

    private fun read(): Properties {
        val properties = Properties()
        runCatching {
            if (file.exists()) {
                FileInputStream(file).use { properties.load(it) }
            }
        }
        return properties
    }

    private companion object {
        const val KEY = "goalsViewMode"
    }
}
