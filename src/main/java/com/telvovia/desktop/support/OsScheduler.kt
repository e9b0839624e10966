package com.telvovia.desktop.support

/**
 * Schedules one-shot reminders through the operating system.
 */
interface OsScheduler {
    /** True when scheduling is available on this platform. */
    val isSupported: Boolean

    /**
     * Schedule a one-shot reminder under [id]. Returns `false` when it couldn't be created.
     */
    fun schedule(id: String, fireTimeEpochMillis: Long, title: String, body: String, url: String): Boolean

    /** Cancel a previously scheduled reminder. */
    fun cancel(id: String)
}
