package com.telvovia.desktop.support

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Tracks whether the guided walkthrough has already been shown. [takeShowOnLaunch] returns true the first
 * time only and persists the fact. A missing or unreadable file counts as "not shown yet".
 */
object WalkthroughPreference {
    private const val KEY = "walkthroughShown"

    /**
     * True exactly once — the first call on a fresh install — and false on every later call. Persists the
     * "shown" flag the first time it returns true. File I/O is best-effort (a read/write failure degrades
     * to showing once again, never crashing).
     */
    fun takeShowOnLaunch(directory: File = AppStorageDirectory.resolve()): Boolean {
        val file = File(directory, "preferences.properties")
        val props = Properties()
        // If the file is missing or fails to load, props stays empty and the walkthrough counts as
        // not shown.
        runCatching {
            if (file.exists()) file.inputStream().use { props.load(it) }
        }
        // Only the exact string "true" counts as shown; any other value shows the walkthrough
        // again.
        if (props.getProperty(KEY) == "true") return false
        props.setProperty(KEY, "true")
        // A write failure is ignored and true is still returned, so the next launch shows the
        // walkthrough again.
        runCatching {
            file.parentFile?.mkdirs()
            file.outputStream().use { props.store(it, "Keep the Diff preferences") }
        }
        return true
    }
}
