/*
 * Runs an external command and returns its merged output, or null when it fails to exit within the
 * given seconds or anything throws.
 */
@file:JvmName("AlertsPermissionKt")

package com.telvovia.desktop.support

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

fun runForOutput(
    command: List<String>,
    seconds: Long,
): String? = try {
    val process = ProcessBuilder(command).redirectErrorStream(true).start()
    val output = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText() }
    if (process.waitFor(seconds, TimeUnit.SECONDS)) output.get(seconds, TimeUnit.SECONDS) else {
        process.destroyForcibly()
        null
    }
} catch (ignore: Throwable) {
    null
}
