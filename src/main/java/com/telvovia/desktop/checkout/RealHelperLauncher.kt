/*
 * Wraps a started child process as a HelperProcess. The send and sendMore methods write UTF-8
 * lines to the child's stdin, output reads its stdout lazily, and waitFor or destroy end the
 * exchange.
 */
package com.telvovia.desktop.checkout

/**
 * Starts the helper as a subprocess. Stdout is streamed line-by-line via
 * [HelperProcess.output]; commands are written to stdin one line each. Stderr
 * is discarded.
 */
class RealHelperLauncher : HelperLauncher {
    override fun start(command: List<String>): HelperProcess {
        val p = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        return object : HelperProcess {
            private val input = p.outputStream.bufferedWriter(Charsets.UTF_8)
            override fun send(lines: List<String>) {
                lines.forEach { input.write(it); input.write("\n") }
                input.flush()
            }
            override fun sendMore(line: String) {
                // Unlike send, this swallows any write or flush failure, so writing to a child
                // that has already closed its stdin does not throw.
                runCatching { input.write(line); input.write("\n"); input.flush() }
            }
            override fun output(): Sequence<String> = p.inputStream.bufferedReader(Charsets.UTF_8).lineSequence()
            override fun waitFor(): Int = p.waitFor()
            override fun destroy() { p.destroy() }
        }
    }
}
