/*
 * Schedules one-shot reminders through schtasks. `schedule` writes a task XML file into workDir,
 * registers the `telvovia` URL protocol, creates the task from that file, and then always
 * deletes the file. The task runs the helper with `--post` arguments only between the fire time
 * and the fire time plus STALE_AFTER. `cancel` finds the task through the same `taskName`
 * derivation, so that function must stay stable between the two calls.
 */
package com.telvovia.desktop.support

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Windows scheduling via the Task Scheduler (schtasks).
 *
 * Each reminder is a one-shot task that runs the helper exe with a quoted argument string
 * and is deleted once it expires (ExecutionTimeLimit + DeleteExpiredTaskAfter).
 * [run] executes an external command and returns its exit code (-1 on failure).
 */
class WindowsTaskScheduler(
    private val helper: File?,
    private val appExe: File?,
    private val taskSuffix: String = "",
    private val workDir: File = AppStorageDirectory.resolve(),
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val isWindows: Boolean =
        System.getProperty("os.name").orEmpty().lowercase().contains("win"),
    private val run: (List<String>) -> Int = { command ->
        try {
            val process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .start()
            // All output is read before `waitFor`, which drains the merged stream so the child
            // cannot stall on a full pipe.
            process.inputStream.readAllBytes()
            process.waitFor()
        } catch (_: Throwable) {
            -1
        }
    },
) : OsScheduler {

    override val isSupported: Boolean get() = isWindows && helper?.isFile == true && appExe != null

    // Splits on '-', uppercases the first character of each piece and joins them. For example,
    // "ab-cd" becomes "TelvoViaAbCd" plus the suffix. Empty pieces vanish, so "ab--cd" maps to
    // the same name.
    fun taskName(id: String): String =
        "TelvoVia" + id.split('-').joinToString("") { it.replaceFirstChar(Char::uppercase) } + taskSuffix

    override fun schedule(id: String, fireTimeEpochMillis: Long, title: String, body: String, url: String): Boolean {
        val exe = helper ?: return false
        val app = appExe ?: return false
        // The null checks give non-null locals, and `isSupported` additionally requires Windows
        // and an existing helper file.
        if (!isSupported) return false
        val name = taskName(id)
        val xmlFile = File(workDir, "$name.task.xml")
        val written = runCatching {
            workDir.mkdirs()
            // UTF-16LE with a byte-order mark, matching the encoding declared in the XML.
            xmlFile.writeBytes(byteArrayOf(0xFF.toByte(), 0xFE.toByte()) +
                taskXml(name, exe, app, fireTimeEpochMillis, title, body, url).toByteArray(Charsets.UTF_16LE))
        }
        // If `mkdirs` or the write throws, the method returns false before any registry or
        // schtasks command runs.
        if (written.isFailure) return false
        return try {
            // The URL scheme is registered before the task is created.
            registerProtocol(app)
            // `/F` replaces an existing task of the same name, so rescheduling an id overwrites
            // it. Only exit code 0 counts as success, and the -1 that `run` returns on failure
            // gives false.
            run(listOf("schtasks", "/Create", "/TN", name, "/XML", xmlFile.path, "/F")) == 0
        } finally {
            // The XML file is removed whether task creation succeeded, failed or threw.
            xmlFile.delete()
        }
    }

    override fun cancel(id: String) {
        // The exit code is ignored, so cancelling an id that has no task reports nothing.
        run(listOf("schtasks", "/Delete", "/TN", taskName(id), "/F"))
    }

    /** Registers `telvovia://` for this user (HKCU, no elevation) so links open the app
     *  with `--open "<link>"`; written on every schedule. */
    internal fun registerProtocol(app: File) {
        val key = "HKCU\\Software\\Classes\\telvovia"
        // Each `/f` overwrites existing values, which makes repeating this on every schedule
        // harmless.
        run(listOf("reg", "add", key, "/ve", "/d", "URL:Keep the Diff", "/f"))
        run(listOf("reg", "add", key, "/v", "URL Protocol", "/d", "", "/f"))
        // Windows substitutes the clicked link for `%1`.
        run(listOf("reg", "add", "$key\\shell\\open\\command", "/ve", "/d", """"${app.path}" --open "%1"""", "/f"))
    }

    internal fun taskXml(
        name: String, exe: File, app: File, fireMillis: Long, title: String, body: String, url: String,
    ): String {
        val instant = Instant.ofEpochMilli(fireMillis)
        val pattern = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        // Both boundaries are local times in `zone` with no offset. For example, if STALE_AFTER
        // were one hour, firing at 09:00:00 would give an end of 10:00:00.
        val start = pattern.format(instant.atZone(zone))
        val end = pattern.format(instant.plus(DesktopPushScheduler.STALE_AFTER).atZone(zone))
        // Each argument is wrapped in quotes with backslashes and quotes escaped, then joined with
        // spaces. For example, the title `say "hi"` becomes `"say \"hi\""`.
        val arguments = listOf(
            "--post", "--fire-ms", fireMillis.toString(),
            "--task", name, "--title", title, "--body", body, "--url", url, "--app", app.path,
        ).joinToString(" ") { it.quote() }
        // The declared UTF-16 encoding matches the byte-order mark and UTF-16LE bytes written in
        // `schedule`. The exe path and arguments are XML-escaped after quoting.
        return """<?xml version="1.0" encoding="UTF-16"?>
<Task version="1.2" xmlns="http://schemas.microsoft.com/windows/2004/02/mit/task">
  <RegistrationInfo><Description>One feedback reminder from Keep the Diff. Deletes itself.</Description></RegistrationInfo>
  <Triggers>
    <TimeTrigger>
      <StartBoundary>$start</StartBoundary>
      <EndBoundary>$end</EndBoundary>
      <Enabled>true</Enabled>
    </TimeTrigger>
  </Triggers>
  <Principals>
    <Principal id="Author"><LogonType>InteractiveToken</LogonType><RunLevel>LeastPrivilege</RunLevel></Principal>
  </Principals>
  <Settings>
    <MultipleInstancesPolicy>IgnoreNew</MultipleInstancesPolicy>
    <DisallowStartIfOnBatteries>false</DisallowStartIfOnBatteries>
    <StopIfGoingOnBatteries>false</StopIfGoingOnBatteries>
    <StartWhenAvailable>false</StartWhenAvailable>
    <AllowHardTerminate>true</AllowHardTerminate>
    <Hidden>true</Hidden>
    <ExecutionTimeLimit>PT2M</ExecutionTimeLimit>
    <DeleteExpiredTaskAfter>PT0S</DeleteExpiredTaskAfter>
    <Enabled>true</Enabled>
  </Settings>
  <Actions Context="Author">
    <Exec><Command>${exe.path.xml()}</Command><Arguments>${arguments.xml()}</Arguments></Exec>
  </Actions>
</Task>
"""
    }

    // Quotes one value for the task's argument string.
    private fun String.quote(): String = "\"" + replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    // Escapes text for use inside XML elements.
    private fun String.xml(): String = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
