package com.telvovia.desktop.support

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Answers to the "how did you hear about us?" survey. Each channel's [wire]
 * string is the value recorded and sent for that channel.
 */
internal enum class HeardFrom(val wire: String) {
    /**
     * Changing a wire string changes what stats and the beacon receive; the constant names
     * themselves are never sent.
     */
    GOOGLE("google"),
    AI("ai"),
    FRIEND("friend"),
    REDDIT("reddit"),
    X("x"),
    YOUTUBE("youtube"),
    STORE("store"),
    OTHER("other");

    /**
     * Records this answer locally, reports it as a stats event and posts it,
     * best effort, on a background daemon thread.
     */
    fun send() {
        val directory = AppStorageDirectory.resolve()
        // The flag is written first and synchronously, so answered() turns true even when the post
        // below fails or never runs.
        PreferencesFile.write(directory, ANSWERED_KEY, true)

        Stats.record("heard_from", mapOf("source" to wire))

        Thread {
            try {
                val connection =
                    URL("https://stats-beacon.example/api/hit").openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 10_000
                    connection.outputStream
                        .use { it.write("heard:$wire".toByteArray(Charsets.UTF_8)) }
                    connection.responseCode // force the request to actually go
                } finally {
                    connection.disconnect()
                }
            } catch (ignored: Throwable) {
                // Best-effort.
            }
        }.apply {
            // A daemon thread never holds the JVM open at exit, so a pending post may be dropped.
            isDaemon = true
            start()
        }
    }

    companion object {
        private const val ANSWERED_KEY = "heardFromAnswered"

        /** `true` once an answer has been recorded locally. */
        fun answered(directory: File = AppStorageDirectory.resolve()): Boolean =
            PreferencesFile.read(directory, ANSWERED_KEY)
    }
}
