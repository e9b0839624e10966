/*
 * Keeps the language choice in a properties file: each load reads the file afresh and maps the
 * stored key to a preference, and save rewrites the whole file.
 */
package com.telvovia.desktop.support

import java.io.File

import java.util.Properties

/**
 * Persists the language override in a small `preferences.properties` file
 * in the app storage directory. Read and write failures are ignored.
 */
class LanguagePreferenceStore(
    directory: File = AppStorageDirectory.resolve()
) {
    private val file = File(directory, "preferences.properties")

    private fun read(): Properties = Properties().also { properties ->
        runCatching {
            if (file.exists()) {
                file.inputStream().use { properties.load(it) }
            }
        }
    }

    /**
     * A missing, blank or unrecognised value falls back to SYSTEM.
     */
    fun load(): LanguagePreference
        = LanguagePreference.from(read().getProperty(KEY)?.takeIf { it.isNotBlank() })

    fun save(preference: LanguagePreference) {
        // Starts from the current file contents so other keys survive the rewrite.
        val properties = read()
        properties.setProperty(KEY, preference.storedValue)
        runCatching {
            // Creates the directory on first save; failures here or while writing are swallowed.
            file.parentFile?.mkdirs()
            file.outputStream().use { properties.store(it, "Keep the Diff preferences") }
        }
    }

    private companion object
    {
        const val KEY = "language"
    }
}
