/*
 * Implements OsScheduler with nothing behind it: isSupported is false, schedule returns false for
 * every request, and cancel returns at once.
 */
package com.telvovia.desktop.support

/** Stand-in with nothing to schedule against: scheduling always fails and cancelling does nothing. */
object NoOsScheduler : OsScheduler {
    override val isSupported: Boolean = false
    override fun schedule(
        id: String,
        fireTimeEpochMillis: Long,
        title: String,
        body: String,
        url: String,
    ): Boolean = false
    override fun cancel(id: String) = Unit
}
