package com.telvovia.wire

import java.lang.management.ManagementFactory

/**
 * What the app was doing, kept in memory so a crash report can say it: the screen on show and the
 * last screens before it.
 */
object CrashContext {
    /** Only this many crumbs are kept; older screens drop off the front. */
    private const val MAX_CRUMBS = 10

    private val trail = ArrayDeque<String>()

    /** The screen on show; each screen set is also added to the crumbs. */
    @Volatile
    var screen: String? = null
        set(value) {
            field = value
            if (value != null) synchronized(trail) {
                trail.addLast(value)
                if (trail.size > MAX_CRUMBS) trail.removeFirst()
            }
        }

    /** The screens shown so far, oldest first. */
    fun crumbs(): List<String> = synchronized(trail) { trail.toList() }

    /** Seconds since this process started (the JVM's own uptime, so no start call is needed). */
    fun uptimeSeconds(): Long = ManagementFactory.getRuntimeMXBean().uptime / 1000
}
