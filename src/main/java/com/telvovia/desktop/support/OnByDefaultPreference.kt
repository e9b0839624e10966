/*
 * Keeps boolean flags by key in one shared properties file under the given directory, rereading
 * the whole file on each load and save so other keys survive, and silently ignoring read and write
 * failures.
 */
package com.telvovia.desktop.support

import java.io.File
import java.util.Properties

/** Reads and writes a boolean preference that is enabled unless its stored value is literally "false". */
open class OnByDefaultPreference(
    private val key: String,
    directory: File
) {
    private val file = File(directory, "preferences.properties")

    /**
     * Strict parsing means "FALSE" or "no" yields null and so loads as true.
     */
    fun load(): Boolean = read()
        .getProperty(key)
        ?.toBooleanStrictOrNull()
        ?: true

    fun save(enabled: Boolean) {
        // Reread so keys saved by other instances are not overwritten.
        val properties = read()
        properties.setProperty(key, enabled.toString())
        runCatching {
            file.parentFile?.mkdirs()
            file.outputStream().use {
                properties.store(it, "Keep the Diff preferences")
            }
        }
    }

    private fun read(): Properties = Properties().also { properties ->
        runCatching {
            if (file.exists()) file.inputStream().use(properties::load)
        }
    }
}
