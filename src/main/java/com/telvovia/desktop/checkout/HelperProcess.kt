/*
 * Wraps a running helper: callers send lines in, read its output lines, then wait for it or
 * destroy it.
 */
package com.telvovia.desktop.checkout

/**
 * A running helper process: lines go in through [send], its output comes back
 * through [output].
 */
interface HelperProcess {
    /** Writes [lines] to the helper. */
    fun send(lines: List<String>)

    /** Writes one more line to the helper. Does nothing by default. */
    fun sendMore(line: String) {}

    /** The helper's output, line by line. */
    fun output(): Sequence<String>

    /**
     * Declared so Java callers must handle an interrupted wait.
     */
    @Throws(InterruptedException::class)
    fun waitFor(): Int

    fun destroy()
}
