package com.telvovia.wire

import java.io.File
import kotlinx.serialization.json.Json

/**
 * The crash archive in [directory]: an uncaught exception is written there as a pending report,
 * asked about (or sent silently) on the next launch, and cleared once answered.
 * Each crash is one `crash-<millis>.json` file; the `always-send` file holds the user's choice to
 * send reports without asking.
 */
class CrashReports(private val directory: File) {
    private val json = Json { ignoreUnknownKeys = true }

    private val alwaysSendFile get() = File(directory, "always-send")

    /** True once the user chose to send crash reports without being asked. */
    val alwaysSend: Boolean get() = alwaysSendFile.isFile

    fun setAlwaysSend(on: Boolean) {
        if (on) {
            directory.mkdirs()
            alwaysSendFile.writeText("on")
        } else {
            alwaysSendFile.delete()
        }
    }

    /**
     * Records every uncaught exception from here on. The handler that was installed before still
     * runs afterwards; with none, the trace is printed as the JVM would.
     */
    fun install() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            record(error)
            previous?.uncaughtException(thread, error) ?: error.printStackTrace()
        }
    }

    /** Writes [error] as a pending report. A write failure is ignored: the app is going down anyway. */
    fun record(error: Throwable) {
        runCatching {
            directory.mkdirs()
            File(directory, "crash-${System.currentTimeMillis()}.json")
                .writeText(json.encodeToString(Crash.serializer(), crashOf(error)))
        }
    }

    /** [error] as a crash, with the screen, uptime and crumbs [CrashContext] holds now. */
    private fun crashOf(error: Throwable) = Crash(
        type = error.javaClass.name,
        // Only the start of the message is kept, so a long message never fills a report.
        messagePreview = error.message.orEmpty().take(200),
        topFrame = error.stackTrace.firstOrNull()?.toString().orEmpty(),
        screen = CrashContext.screen,
        uptimeSeconds = CrashContext.uptimeSeconds(),
        crumbs = CrashContext.crumbs(),
    )

    /** The newest pending crash, or null when none is stored (or it can't be read). */
    fun pending(): Crash? = files().lastOrNull()?.let(::read)

    /** Forgets every pending crash, not just the newest. */
    fun clear() {
        files().forEach { it.delete() }
    }

    /**
     * With [alwaysSend] on, sends each pending crash to [url] for [device] and forgets the ones the
     * server took; a failed send stays pending for the next launch. Off, nothing is sent.
     */
    fun sendSilentlyIfAllowed(device: ProblemReport.Device, url: String) {
        if (!alwaysSend) return
        for (file in files()) {
            // An unreadable file can never be sent, so it is dropped as well.
            val crash = read(file)
            if (crash == null || ProblemReport.send(ProblemReport(ProblemReport.Kind.CRASH, device, crash = crash), url)) {
                file.delete()
            }
        }
    }

    /** Oldest first: the millis in the names sort as text while they have the same length. */
    private fun files(): List<File> =
        directory.listFiles { file -> file.name.startsWith("crash-") && file.name.endsWith(".json") }
            ?.sortedBy { it.name }
            .orEmpty()

    private fun read(file: File): Crash? =
        runCatching { json.decodeFromString(Crash.serializer(), file.readText()) }.getOrNull()
}
