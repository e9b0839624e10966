package com.telvovia.desktop.update

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Runs [command] with [env] added to the environment and returns its exit code and standard
 * output. A program that cannot be started, or one still running after a minute, gives -1.
 */
internal fun runCommand(vararg command: String, env: Map<String, String> = emptyMap()): Pair<Int, String> = try {
    val process = ProcessBuilder(*command)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .apply { environment().putAll(env) }
        .start()
    val output = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText() }
    if (process.waitFor(1, TimeUnit.MINUTES)) process.exitValue() to output.get(1, TimeUnit.MINUTES) else -1 to ""
} catch (e: Exception) {
    -1 to ""
}
