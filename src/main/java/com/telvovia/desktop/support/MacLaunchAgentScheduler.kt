/*
 * Turns each reminder into a launchd job. schedule writes a plist named after the reminder's
 * label, removes any job already loaded under that label, and bootstraps the new file into the
 * gui/<uid> domain. cancel removes the job and deletes its file. The job's program arguments give
 * the helper binary the exact fire time, the label, the plist path and the uid along with the
 * reminder text. The calendar trigger keeps only the month, day, hour and minute.
 */
package com.telvovia.desktop.support

import java.io.File
import java.time.Instant
import java.time.ZoneId

/**
 * macOS reminder scheduler: one LaunchAgent plist per pending reminder, loaded into the user's
 * GUI session, that runs the bundled helper binary (`KtdNotify --post`) at the fire time.
 *
 * The system permission prompt is requested once, after the first successfully scheduled reminder.
 * [run] is injectable so the launchctl calls can be replaced; [appBundle] is passed to the
 * helper as `--app`.
 */
class MacLaunchAgentScheduler(
    private val helper: File?,
    private val labelSuffix: String = "",
    private val launchAgents: File = File(System.getenv("HOME") ?: System.getProperty("user.home") ?: "", "Library/LaunchAgents"),
    private val storage: File = AppStorageDirectory.resolve(),
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val appBundle: File? = null,
    private val uid: String = runCatching {
        /**
         * If starting /usr/bin/id or reading its output throws, the uid falls back to 501.
         */
        ProcessBuilder("/usr/bin/id", "-u").start().inputStream
            .bufferedReader().readText().trim()
    }.getOrDefault("501"),
    private val run: (List<String>) -> Int = { command ->
        runCatching {
            // Error output is merged into standard output and read to the end before waitFor, so
            // the child cannot stall on a full pipe. Any exception becomes exit code -1.
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            process.inputStream.readAllBytes()
            process.waitFor()
        }.getOrDefault(-1)
    },
) : OsScheduler {
    // Requires an existing helper directory and an os.name starting with "Mac".
    override val isSupported: Boolean get() = helper?.isDirectory == true && System.getProperty("os.name").orEmpty().startsWith("Mac")

    /** Launchd label for a reminder, with [labelSuffix] appended and dashes removed. */
    fun label(id: String): String = ("com.telvovia.desktop.$id$labelSuffix").replace("-", "")

    // For example, id "a-b" with no suffix gives the label "com.telvovia.desktop.ab" and the
    // file "com.telvovia.desktop.ab.plist" in launchAgents.
    fun plistFile(id: String): File = File(launchAgents, "${label(id)}.plist")

    override fun schedule(
        id: String,
        fireTimeEpochMillis: Long,
        title: String,
        body: String,
        url: String,
    ): Boolean {
        val app = helper ?: return false
        if (!isSupported) return false
        val plist = plistFile(id)
        val agentLabel = label(id)
        try {
            launchAgents.mkdirs()
            plist.writeText(plistXml(agentLabel, plist, app, fireTimeEpochMillis, title, body, url))
        } catch (e: Throwable) {
            // A failed write returns before any launchctl call, so nothing is loaded.
            return false
        }
        // The exit code is ignored, because on a first schedule there is no loaded job to remove.
        run(listOf("/bin/launchctl", "bootout", "gui/$uid/$agentLabel")) // reschedule = replace
        // Only exit code 0 counts as loaded, and the runner's -1 for an exception also counts as
        // failure.
        if (run(listOf("/bin/launchctl", "bootstrap", "gui/$uid", plist.path)) != 0) {
            plist.delete() // a plist launchd refuses to start must not linger
            return false
        }
        // Request permission only after a successful load.
        requestAuthorizationOnce(app)
        return true
    }

    /** Asks the helper to request permission to show reminders, at most once per account. */
    private fun requestAuthorizationOnce(helperApp: File) {
        // The marker file persists in storage, so the request happens once per storage directory,
        // not once per run.
        if (askedMarker.exists()) return
        // The marker is written before the launch, so the request is made only once; no -W, so this does not wait.
        try {
            storage.mkdirs()
            askedMarker.writeText("1")
        } catch (e: Throwable) {
        }
        run(listOf("/usr/bin/open", "-g", "-n", "-a", helperApp.path, "--args", "--authorize"))
    }

    // A getter, so the path always follows the current storage directory.
    private val askedMarker: File get() = File(storage, "push-authorization-requested")

    // Both results are ignored, so cancelling an id that was never scheduled simply finds nothing
    // to remove.
    override fun cancel(id: String) {
        run(listOf("/bin/launchctl", "bootout", "gui/$uid/${label(id)}"))
        plistFile(id).delete()
    }

    internal fun plistXml(
        label: String, plist: File, helperApp: File, fireMillis: Long,
        title: String, body: String, url: String,
    ): String {
        // The fire time is converted in zone. For example, 0 ms in UTC gives Month 1, Day 1, Hour
        // 0, Minute 0. Seconds and the year are not written.
        val fire = Instant.ofEpochMilli(fireMillis).atZone(zone)
        val arguments = buildList {
            add(File(helperApp, "Contents/MacOS/KtdNotify").path)
            add("--post")
            add("--fire-ms"); add(fireMillis.toString())
            add("--label"); add(label)
            add("--plist"); add(plist.path)
            add("--uid"); add(uid)
            add("--title"); add(title)
            add("--body"); add(body)
            add("--url"); add(url)
            // --app is passed only when appBundle is set.
            appBundle?.let { bundle -> add("--app"); add(bundle.path) }
        }
        return buildString {
            appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
            appendLine("""<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">""")
            appendLine("""<plist version="1.0">""")
            appendLine("<dict>")
            appendLine("  <key>Label</key><string>${xml(label)}</string>")
            appendLine("  <key>ProgramArguments</key>")
            appendLine("  <array>")
            // Each argument is escaped separately, so title and body text cannot break the XML
            // structure.
            arguments.forEach { appendLine("    <string>${xml(it)}</string>") }
            appendLine("  </array>")
            appendLine("  <key>RunAtLoad</key><false/>") // wait for StartCalendarInterval only
            appendLine("  <key>StartCalendarInterval</key>")
            appendLine("  <dict>")
            appendLine("    <key>Month</key><integer>${fire.monthValue}</integer>")
            appendLine("    <key>Day</key><integer>${fire.dayOfMonth}</integer>")
            appendLine("    <key>Hour</key><integer>${fire.hour}</integer>")
            appendLine("    <key>Minute</key><integer>${fire.minute}</integer>")
            appendLine("  </dict>")
            appendLine("</dict>")
            appendLine("</plist>")
        }
    }

    // The ampersand is replaced first, so "<" becomes "&lt;" and not "&amp;lt;". Quotes are left
    // as they are, which is enough for element text.
    private fun xml(value: String): String = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
