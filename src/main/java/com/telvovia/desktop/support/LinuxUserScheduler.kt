/*
 * Schedules one-shot desktop reminders on Linux, using either systemd user timers or `at`, each of
 * which runs a generated shell script that shows the reminder with `notify-send`. `mechanism`
 * picks the backend once per instance, and `schedule` and `cancel` both rely on it. `schedule`
 * writes a marker file, a script and, for systemd, unit files into fixed locations derived from
 * `jobName`. The script shows the reminder only while the marker still holds its own fire time, so
 * deleting the marker disarms a pending job. `cancel` deletes the same files and stops the units.
 */
package com.telvovia.desktop.support

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Linux backend for the scheduler. Each reminder is a one-shot job, either a
 * systemd user timer or, where no systemd user instance answers, an `at` job.
 * The job runs a generated shell script that shows the reminder with
 * `notify-send`, opens the app with `--open <url>` when the default action is
 * chosen, and then deletes its own marker, script and units. A marker file
 * holding the fire time lets a canceled or rescheduled job exit silently, and
 * a job that starts more than [DesktopPushScheduler.STALE_AFTER] late is
 * dropped without a notification.
 */
class LinuxUserScheduler(
    /** The AppImage the reminder opens; without it nothing is scheduled. */
    private val appImage: File?,
    private val env: (String) -> String? = System::getenv,
    private val isLinux: Boolean = System.getProperty("os.name").orEmpty().lowercase().contains("linux"),
    private val home: File = File(System.getenv("HOME") ?: System.getProperty("user.home").orEmpty()),
    private val workDir: File = AppStorageDirectory.resolve(),
    private val zone: ZoneId = ZoneId.systemDefault(),
    /** Appended to every artifact name. */
    private val taskSuffix: String = "",
    /** The notification icon, read from the bundled `/icon-window.png`. */
    private val iconBytes: () -> ByteArray? =
        { LinuxUserScheduler::class.java.getResourceAsStream("/icon-window.png")?.use { it.readBytes() } },
    /** Runs a command with optional stdin; returns its exit code, or -1 if it could not be run. */
    private val run: (List<String>, String?) -> Int = { command, stdin ->
        runCatching {
            // Stderr is merged into stdout, and the output is drained before `waitFor`, so a
            // chatty command cannot block on a full pipe. Any exception, such as a missing binary,
            // becomes -1.
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            // When there is no stdin, the input stream is closed so that a command reading input
            // sees end-of-file instead of waiting.
            stdin?.let { input -> process.outputStream.use { it.write(input.toByteArray(Charsets.UTF_8)) } }
                ?: process.outputStream.close()
            process.inputStream.readAllBytes()
            process.waitFor()
        }.getOrDefault(-1)
    },
) : OsScheduler {

    /** `$SNAP` is set and not blank. */
    val inSnap: Boolean get() = !env("SNAP").isNullOrBlank()

    // A blank XDG variable is treated like an unset one and falls back to the directory under
    // `home`.
    private val configHome: File get() = env("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }?.let(::File) ?: File(home, ".config")
    private val dataHome: File get() = env("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }?.let(::File) ?: File(home, ".local/share")
    private val unitDir: File get() = File(configHome, "systemd/user")

    /** Probed once: NONE outside Linux, inside a snap, without the AppImage
     * or without `notify-send`; otherwise a systemd user instance is preferred
     * over `at`. */
    val mechanism: LinuxMechanism by lazy {
        // The checks short-circuit in order, so the probe commands run only when the earlier
        // conditions pass.
        when {
            !isLinux -> LinuxMechanism.NONE
            inSnap -> LinuxMechanism.NONE
            appImage == null || !appImage.isFile -> LinuxMechanism.NONE
            // Without a notifier the reminder could not be shown at all.
            run(listOf("sh", "-c", "command -v notify-send"), null) != 0 -> LinuxMechanism.NONE
            run(listOf("systemctl", "--user", "show-environment"), null) == 0 -> LinuxMechanism.SYSTEMD_USER
            run(listOf("sh", "-c", "command -v at"), null) == 0 -> LinuxMechanism.AT
            else -> LinuxMechanism.NONE
        }
    }

    override val isSupported: Boolean get() = mechanism != LinuxMechanism.NONE

    // For example, id "a1" with suffix "-t" gives "telvovia-a1-t", which is the base name of
    // the script, the marker and both unit files.
    fun jobName(id: String): String = "telvovia-$id$taskSuffix"
    private fun script(id: String): File = File(workDir, "${jobName(id)}.sh")
    private fun marker(id: String): File = File(workDir, "${jobName(id)}.when")

    override fun schedule(id: String, fireTimeEpochMillis: Long, title: String, body: String, url: String): Boolean {
        val app = appImage ?: return false
        val how = mechanism.takeIf { it != LinuxMechanism.NONE } ?: return false
        val name = jobName(id)
        val icon = File(workDir, "telvovia-icon.png")
        // The icon, marker and script are all written before any job is registered, so a failed
        // write returns false with nothing queued. The icon is written only when the resource
        // could be read.
        val armed = runCatching {
            workDir.mkdirs()
            iconBytes()?.let(icon::writeBytes)
            marker(id).writeText(fireTimeEpochMillis.toString())
            script(id).writeText(scriptText(id, app, icon, fireTimeEpochMillis, title, body, url))
            script(id).setExecutable(true, true)
        }.isSuccess
        if (!armed) return false

        registerUrlHandler(app)
        // The fire time is converted to local wall-clock time in `zone`, because both `OnCalendar`
        // and `at -t` take local times without an offset.
        val local = Instant.ofEpochMilli(fireTimeEpochMillis).atZone(zone)
        return when (how) {
            LinuxMechanism.SYSTEMD_USER -> {
                runCatching {
                    unitDir.mkdirs()
                    File(unitDir, "$name.service").writeText(serviceText(id))
                    File(unitDir, "$name.timer").writeText(timerText(local.format(CALENDAR)))
                }.onFailure { return false }
                // The reload lets systemd see the new unit files before `enable --now` starts the
                // timer. Only the exit code of the enable command decides the result.
                run(listOf("systemctl", "--user", "daemon-reload"), null)
                run(listOf("systemctl", "--user", "enable", "--now", "$name.timer"), null) == 0
            }
            // `AT_TIME` has no seconds, so the job fires at the start of that minute. The script's
            // lateness check only drops late starts, so an early start still shows the reminder.
            LinuxMechanism.AT -> {
                // One-shot `at` job; the command to run is passed on stdin.
                run(listOf("at", "-t", local.format(AT_TIME)), "/bin/sh ${script(id).path.shellQuote()}\n") == 0
            }
            // This branch cannot be reached because of the check on `how` above; it exists so that
            // the `when` is exhaustive.
            LinuxMechanism.NONE -> false
        }
    }

    override fun cancel(id: String) {
        val name = jobName(id)
        // Disarm first, then stop the units: a job that still starts fails
        // the marker check and exits without a notification.
        marker(id).delete()
        script(id).delete()
        // Reading `mechanism` here can trigger the probe if `schedule` was never called. Missing
        // files make `delete` return false without throwing.
        if (mechanism == LinuxMechanism.SYSTEMD_USER) {
            run(listOf("systemctl", "--user", "disable", "--now", "$name.timer"), null)
            File(unitDir, "$name.timer").delete()
            File(unitDir, "$name.service").delete()
            run(listOf("systemctl", "--user", "daemon-reload"), null)
        }
        // `at` jobs are disarmed by the deleted marker and script.
    }

    // Setting `AccuracySec=1s` stops systemd from delaying the timer by its default accuracy
    // window. `Persistent=false` means a time missed while the machine was off is not made up
    // later, and `RemainAfterElapse=no` unloads the timer once it has fired.
    internal fun timerText(calendar: String): String = """
        [Unit]
        Description=One feedback reminder from Keep the Diff. Removes itself.

        [Timer]
        OnCalendar=$calendar
        AccuracySec=1s
        Persistent=false
        RemainAfterElapse=no

        [Install]
        WantedBy=timers.target
    """.trimIndent() + "\n"

    // `%` is doubled because systemd expands `%` specifiers in `ExecStart`. The 150-second start
    // timeout is longer than the script's 120-second wait on `notify-send`.
    internal fun serviceText(id: String): String = """
        [Unit]
        Description=Keep the Diff feedback reminder

        [Service]
        Type=oneshot
        ExecStart=/bin/sh "${script(id).path.replace("%", "%%")}"
        TimeoutStartSec=150
    """.trimIndent() + "\n"

    internal fun scriptText(
        id: String,
        app: File,
        icon: File,
        fireMillis: Long,
        title: String,
        body: String,
        url: String,
    ): String {
        val name = jobName(id)
        // Under systemd, the script also disables its own timer and removes its unit files. `at`
        // jobs leave nothing behind to clean up.
        val unitCleanup = if (mechanismIsSystemd()) {
            "systemctl --user disable ${"$name.timer".shellQuote()} >/dev/null 2>&1\n" +
                "rm -f ${File(unitDir, "$name.timer").path.shellQuote()} " +
                File(unitDir, "$name.service").path.shellQuote() + "\n"
        } else ""
        val staleMillis = DesktopPushScheduler.STALE_AFTER.toMillis()
        // The script first exits unless the marker matches `FIRE_MS`. It then computes the current
        // time in milliseconds from whole seconds and calls `finish` without notifying when the
        // job is more than `staleMillis` late. `notify-send --wait` prints "default" when Open is
        // clicked, and the app is then launched in the background so that `finish` runs at once.
        return "#!/bin/sh\n" +
            "# One feedback reminder from Keep the Diff. Removes itself. Never runs late: a push over 12 hours late is dropped.\n" +
            "FIRE_MS=$fireMillis\n" +
            "MARKER=${marker(id).path.shellQuote()}\n" +
            "finish() {\n" +
            "  rm -f \"\$MARKER\" ${script(id).path.shellQuote()}\n" +
            unitCleanup +
            "  exit 0\n" +
            "}\n" +
            "[ \"\$(cat \"\$MARKER\" 2>/dev/null)\" = \"\$FIRE_MS\" ] || exit 0\n" +
            "NOW_MS=\$(( \$(date +%s) * 1000 ))\n" +
            "[ \$(( NOW_MS - FIRE_MS )) -gt $staleMillis ] && finish\n" +
            "ACTION=\$(timeout 120 notify-send --app-name=\"Keep the Diff\" --icon=${icon.path.shellQuote()} --action=default=Open --wait ${title.shellQuote()} ${body.shellQuote()} 2>/dev/null)\n" +
            "if [ \"\$ACTION\" = \"default\" ]; then\n" +
            "  ${app.path.shellQuote()} --open ${url.shellQuote()} >/dev/null 2>&1 &\n" +
            "fi\n" +
            "finish\n"
    }

    private fun mechanismIsSystemd() = mechanism == LinuxMechanism.SYSTEMD_USER

    /** Best-effort: installs a hidden desktop entry that handles
     * `telvovia:` links by launching the app with `--open`, and makes it
     * the default handler for that scheme. */
    internal fun registerUrlHandler(app: File) {
        // A failed write returns before the two registration commands run, and the exit codes of
        // those commands are ignored.
        val apps = File(dataHome, "applications")
        val entry = File(apps, "telvovia-url$taskSuffix.desktop")
        runCatching {
            apps.mkdirs()
            entry.writeText(desktopEntry(app))
        }.onFailure { return }
        run(listOf("xdg-mime", "default", entry.name, "x-scheme-handler/telvovia"), null)
        run(listOf("update-desktop-database", apps.path), null)
    }

    // Backslashes and double quotes in the path are escaped for the quoted `Exec` value, and `%u`
    // receives the clicked link.
    internal fun desktopEntry(app: File): String = """
        [Desktop Entry]
        Type=Application
        Name=Keep the Diff
        Exec="${app.path.replace("\\", "\\\\").replace("\"", "\\\"")}" --open %u
        Icon=telvovia
        Terminal=false
        NoDisplay=true
        MimeType=x-scheme-handler/telvovia;
    """.trimIndent() + "\n"

    // Wraps the string in single quotes and rewrites each embedded quote as '\'' so the shell
    // expands nothing. For example, it's becomes 'it'\''s'.
    private fun String.shellQuote(): String = "'" + replace("'", "'\\''") + "'"

    private companion object {
        /**
         * `CALENDAR` produces the date-and-time form used by `OnCalendar`, and `AT_TIME` produces
         * the form read by `at -t`.
         */
        val CALENDAR: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val AT_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm")
    }
}
