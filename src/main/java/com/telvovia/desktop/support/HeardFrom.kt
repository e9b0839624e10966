/*
 * Lists the answers to where the user heard of the app, each with the lowercase value that is
 * sent. The answered flag is saved locally before the stats event and the network post. A failed
 * post therefore still counts as answered. answered reads that flag back.
 */
package com.telvovia.desktop.support

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The "where did you come from?" answer.
 *
 * [send] stores locally that the question was answered, records a `heard_from` event, and posts a
 * `heard:<source>` hit in the background.
 */
enum class HeardFrom(val wire: String) {
    GOOGLE("google"), AI("ai"), FRIEND("friend"), REDDIT("reddit"),
    X("x"), YOUTUBE("youtube"), STORE("store"), OTHER("other");

    fun send() {
        val dir = AppStorageDirectory.resolve()
        PreferencesFile.write(dir, ANSWERED_KEY, true)
        Stats.record("heard_from", mapOf("source" to wire))
        // Fire-and-forget on a daemon thread.
        Thread {
            // runCatching swallows every network failure. Reading responseCode makes the request
            // actually complete, and its value is ignored.
            runCatching {
                val c = (URL("https://telemetry.example/api/hit").openConnection() as HttpURLConnection)
                try {
                    c.requestMethod = "POST"; c.doOutput = true
                    c.connectTimeout = 10_000; c.readTimeout = 10_000
                    c.outputStream.use { it.write("heard:$wire".toByteArray()) }
                    c.responseCode
                } finally { c.disconnect() }
            }
        }.apply { isDaemon = true }.start()
    }

    companion object {
        private const val ANSWERED_KEY = "heardFromAnswered"

        /**
         * Reads the same key that send writes, from the app's storage directory by default.
         */
        fun answered(directory: File = AppStorageDirectory.resolve()) =
            PreferencesFile.read(directory, "heardFromAnswered")
    }
}
