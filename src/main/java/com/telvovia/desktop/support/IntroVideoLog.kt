/*
 * Logs the reason the welcome video was skipped, both to a file in app storage and to stderr.
 */
package com.telvovia.desktop.support

import java.io.File

/**
 * Notes why the welcome video was skipped, appended to a file in app storage
 * and printed to stderr.
 */
object IntroVideoLog {
    fun why(reason: String) {
        try {
            // Any failure here is swallowed, so only the file line is lost.
            val storage = AppStorageDirectory.resolve()
            storage.mkdirs()
            // Appended, so entries accumulate across runs.
            File(storage, "intro-video-skipped.txt")
                .appendText("${System.currentTimeMillis()} $reason\n")
        } catch (ignored: Throwable) {
        }
        // Runs even when the file write threw, so the reason always reaches stderr.
        System.err.println("intro video skipped: $reason")
    }
}
