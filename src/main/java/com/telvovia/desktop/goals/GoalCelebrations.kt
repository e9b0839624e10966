/*
 * Keeps a per-goal celebrated flag in the shared preferences properties file, reading the file
 * again on every query and rewriting it in full on every mark.
 */
package com.telvovia.desktop.goals

import com.telvovia.desktop.support.AppStorageDirectory
import java.io.File
import java.util.Properties

/// The once-only celebration gate. Persisted per goal ID as a `goalCelebrated.<id>` flag in the
/// preferences file, so the celebrated set survives relaunches.
internal object GoalCelebrations {
    private val file: File
        get() = File(AppStorageDirectory.resolve(), "preferences.properties")

    private fun read(): Properties {
        val properties = Properties()
        // A missing or unreadable file yields empty properties, so seen then returns false.
        runCatching { if (file.exists()) file.inputStream().use(properties::load) }
        return properties
    }

    fun seen(goalId: String): Boolean = read().getProperty("goalCelebrated.$goalId") == "true"

    fun markSeen(goalId: String) {
        // Starting from the current file contents lets other preference keys survive the rewrite;
        // write failures are swallowed and the flag is lost.
        val properties = read().apply { setProperty("goalCelebrated.$goalId", "true") }
        runCatching {
            file.parentFile?.mkdirs()
            file.outputStream().use { properties.store(it, "Keep the Diff preferences") }
        }
    }
}
