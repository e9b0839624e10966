/*
 * Defines a one-method shell abstraction and its real implementation. The real version merges
 * stdout and stderr into a temp file and waits briefly. It then reports either the exit status or,
 * for a process still running, plain launch success.
 */
package com.telvovia.desktop.checkout

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Functional seam over the OS shell: runs [command], reports whether it
 * succeeded (exit code when the process exits within a short grace, otherwise
 * launch success) plus the captured output. The real implementation
 * redirects output to a temp file and bounds the wait, so a command that keeps
 * running does not block the caller.
 */
fun interface Shell {
    fun run(command: List<String>): ShellResult

    companion object {
        /** Real shell: output → temp file; wait up to 3s for the exit code,
         *  else assume success. Any exception → not ok. */
        val real: Shell = Shell { command ->
            try {
                val log = File.createTempFile("ktd-shell", ".txt").apply { deleteOnExit() }
                val p = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start()
                // waitFor returns false after 3 seconds and leaves the process running. exitValue
                // is read only after a true result, when it cannot throw.
                val done = p.waitFor(3, TimeUnit.SECONDS)
                // An unreadable log gives empty output instead of failing the whole result.
                val out = runCatching { log.readText() }.getOrDefault("")
                if (done) {
                    log.delete() // instant commands — don't leak per-op temp files
                    ShellResult(p.exitValue() == 0, out)
                } else {
                    ShellResult(true, out) // still running — treat as launched
                }
            } catch (e: Exception) {
                ShellResult(false)
            }
        }
    }
}
