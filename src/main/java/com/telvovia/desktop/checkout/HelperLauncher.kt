/*
 * Abstracts starting a helper so callers get a HelperProcess handle.
 */
package com.telvovia.desktop.checkout

/** Starts a [HelperProcess] from a command line. */
interface HelperLauncher {
    fun start(command: List<String>): HelperProcess
}
