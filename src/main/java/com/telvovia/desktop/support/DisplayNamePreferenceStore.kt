/*
 * Stores the display name under one key in a properties file. Each save rereads the file, changes
 * only that key and rewrites the whole file, so other keys in it survive.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.DisplayName

import java.io.File

import java.util.Properties

/**
 * Persists the user's display name in a local preferences file.
 */
public class DisplayNamePreferenceStore(directory: File = AppStorageDirectory.resolve())
{
    private val file: File = File(directory, "preferences.properties")

    private fun read(): Properties =
        Properties().apply {
            // Best effort: a missing or unreadable file reads as empty.
            runCatching { if (file.exists()) file.inputStream().use { load(it) } }
        }

    /**
     * Save [raw], cleaned.
     *
     * Returns the cleaned value. A `null` result removes the stored value.
     */
    public fun save(raw: String?): String?
    {
        val cleaned = raw?.let { DisplayName.clean(it) }
        val props = read()
        // A null raw value removes the key rather than storing anything.
        if (cleaned == null) props.remove(KEY) else props.setProperty(KEY, cleaned)
        // Best effort: a failed write is ignored.
        runCatching {
            file.parentFile?.mkdirs()
            file.outputStream().use { props.store(it, "Keep the Diff preferences") }
        }
        // The cleaned value is returned whether or not the write succeeded.
        return cleaned
    }

    /** The stored name, cleaned, or null when none has been saved. */
    public fun load(): String? = read().getProperty(KEY)?.let { DisplayName.clean(it) }

    private companion object
    {
        const val KEY = "displayName"
    }
}
