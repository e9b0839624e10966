/*
 * Stores boolean flags as text in preferences.properties, rereading the file on every call so
 * nothing is cached.
 */
package com.telvovia.desktop.support

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

// Boolean preferences live in a small .properties file in the given directory.
internal object PreferencesFile {
    fun read(directory: File, key: String): Boolean {
        val props = Properties()
        val file = File(directory, "preferences.properties")
        runCatching {
            if (file.exists()) FileInputStream(file).use(props::load)
        }
        // A missing or unreadable file, or an absent key, gives false.
        return props.getProperty(key) == "true"
    }

    fun write(directory: File, key: String, value: Boolean) {
        val file = File(directory, "preferences.properties")
        val props = Properties()
        // Loading the existing keys first keeps other flags when the whole file is rewritten.
        runCatching {
            if (file.exists()) FileInputStream(file).use(props::load)
        }
        props.setProperty(key, value.toString())
        // Write failures, including directory creation, are ignored.
        runCatching {
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { props.store(it, "Keep the Diff preferences") }
        }
    }
}
