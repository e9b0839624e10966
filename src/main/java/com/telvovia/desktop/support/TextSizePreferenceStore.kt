/*
 * Persists the text size preset as one key in a properties file inside the given directory. Both
 * load and save read the file first, so saving keeps any other keys. Read and write errors are
 * swallowed, and load then yields STANDARD.
 */
package com.telvovia.desktop.support

import java.io.File
import java.util.Properties

class TextSizePreferenceStore(
    directory: File = AppStorageDirectory.resolve(),
) {
    private val file = File(directory, "preferences.properties")

    fun load(): TextSizePreference {
        val properties = read()
        // Blank, missing or unrecognised values all map to STANDARD through from.
        return TextSizePreference.from(properties.getProperty(KEY)?.takeIf { it.isNotBlank() })
    }

    fun save(preference: TextSizePreference) {
        val properties = read()
        properties.setProperty(KEY, preference.storedValue)
        runCatching {
            // Creates the storage directory on first save.
            file.parentFile?.mkdirs()
            file.outputStream().use { properties.store(it, "Keep the Diff preferences") }
        }
    }

    private fun read(): Properties =
        Properties().apply {
            runCatching {
                if (file.exists()) {
                    file.inputStream().use { load(it) }
                }
            }
        }

    private companion object {
        const val KEY = "textSize"
    }
}
