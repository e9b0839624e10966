/*
 * Exercises LinuxUserScheduler with every external command captured by a fake run hook. systemctl
 * and at are only recorded, while the files they would act on are written under a temporary home.
 * For the systemctl --user show-environment command, the hook reports failure when systemd is off,
 * and that is how the tests steer the scheduler to at. The generated reminder scripts are then run
 * in a real sh, with a fake notify-send first on PATH and a fake AppImage that records the
 * arguments it was opened with.
 */
package com.telvovia.desktop.support

import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The systemd and at commands are recorded, not run; the generated reminder script runs in the real sh. */
class LinuxUserSchedulerTest {
    private val work: File = Files.createTempDirectory("work").toFile()
    /**
     * A shell script that writes its arguments to a file named after itself plus .opened. This
     * lets the test see how the reminder launched the app.
     */
    private val app = File(work, "App.AppImage").apply {
        writeText("#!/bin/sh\necho \"\$@\" > \"\$0.opened\"\n")
        setExecutable(true)
    }
    /**
     * Each run call, kept as its command line paired with its optional stdin.
     */
    private val commands = mutableListOf<Pair<List<String>, String?>>()
    private val fire = Instant.parse("2026-03-01T09:30:00Z")

    /**
     * Home, work folder and zone are all fixed and no icon bytes are given, so the paths and
     * calendar times are predictable.
     */
    private fun scheduler(systemd: Boolean, env: Map<String, String> = emptyMap()) = LinuxUserScheduler(
        appImage = app, env = { env[it] }, isLinux = true, home = work, workDir = work, zone = ZoneOffset.UTC,
        iconBytes = { null },
        run = { command, stdin ->
            commands += command to stdin
            if (command.take(3) == listOf("systemctl", "--user", "show-environment") && !systemd) 1 else 0
        },
    )

    @Test fun `a systemd user timer is written, enabled and taken away again`() {
        val scheduler = scheduler(systemd = true)
        assertTrue(scheduler.schedule("feedback-push", fire.toEpochMilli(), "Title", "Body", "telvovia://feedback"))
        val timer = File(work, ".config/systemd/user/telvovia-feedback-push.timer")
        val marker = File(work, "telvovia-feedback-push.when")
        // The zone is UTC, so the calendar line holds the fire instant's UTC wall time to the
        // second.
        assertTrue(timer.readText().contains("OnCalendar=2026-03-01 09:30:00"))
        // The .when marker holds the fire time as epoch milliseconds.
        assertEquals(fire.toEpochMilli().toString(), marker.readText())
        assertEquals(listOf("systemctl", "--user", "enable", "--now", "telvovia-feedback-push.timer"), commands.last().first)

        scheduler.cancel("feedback-push")
        // Cancelling removes the timer, the marker and the reminder script.
        assertFalse(timer.exists() || marker.exists() || File(work, "telvovia-feedback-push.sh").exists())
        assertTrue(commands.any { it.first == listOf("systemctl", "--user", "disable", "--now", "telvovia-feedback-push.timer") })
    }

    @Test fun `without a systemd user instance it uses at, and in a snap nothing`() {
        val scheduler = scheduler(systemd = false)
        // show-environment failed, so at is chosen.
        assertEquals(LinuxMechanism.AT, scheduler.mechanism)
        assertTrue(scheduler.schedule("p", fire.toEpochMilli(), "T", "B", "telvovia://feedback"))
        // at gets a -t stamp of the fire time in UTC down to the minute. Its stdin runs the
        // reminder script with sh, with the path single-quoted.
        assertEquals(listOf("at", "-t", "202603010930") to "/bin/sh '${File(work, "telvovia-p.sh").path}'\n", commands.last())

        // A SNAP variable in the environment turns scheduling off, even with systemd available.
        val snap = scheduler(systemd = true, env = mapOf("SNAP" to "/snap/app"))
        assertFalse(snap.isSupported)
        assertFalse(snap.schedule("p", fire.toEpochMilli(), "T", "B", "u"))
    }

    @Test fun `the reminder script shows on time, drops a late start and exits when disarmed`() {
        val bin = File(work, "bin").apply { mkdirs() }
        val notified = File(work, "notified")
        File(bin, "notify-send").apply {
            // The fake logs each call's arguments and prints default as the chosen action, after
            // which the reminder is expected to open the app.
            writeText("#!/bin/sh\necho \"\$@\" >> '${notified.path}'\necho default\n")
            setExecutable(true)
        }
        val scheduler = scheduler(systemd = false)
        fun runScript(id: String) {
            val process = ProcessBuilder("sh", File(work, "telvovia-$id.sh").path)
                .apply { environment()["PATH"] = "${bin.path}:${System.getenv("PATH")}" }.start()
            // Each script must finish within 30 seconds.
            assertTrue(process.waitFor(30, TimeUnit.SECONDS))
        }
        val now = Instant.now().toEpochMilli()

        scheduler.schedule("due", now, "Your diff", "Any thoughts?", "telvovia://feedback")
        runScript("due")
        assertTrue(notified.readText().contains("Your diff Any thoughts?"))
        val opened = File(work, "App.AppImage.opened")
        // The .opened file may appear after the script has returned, so it is polled for up to ten
        // seconds.
        val end = System.currentTimeMillis() + 10_000
        while (!opened.exists() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("--open telvovia://feedback", opened.readText().trim())
        // A shown reminder cleans up after itself: both the script and its marker are gone.
        assertFalse(File(work, "telvovia-due.sh").exists() || File(work, "telvovia-due.when").exists())

        // Starting thirteen hours late counts as a late start. Nothing is shown and the script is
        // removed.
        scheduler.schedule("late", now - Duration.ofHours(13).toMillis(), "Late", "B", "u")
        runScript("late")
        assertFalse(notified.readText().contains("Late"))
        assertFalse(File(work, "telvovia-late.sh").exists())

        scheduler.schedule("moved", now, "Moved", "B", "u")
        // Rewriting the marker to another time disarms this run. The script exits without showing
        // anything and leaves its script file in place.
        File(work, "telvovia-moved.when").writeText("1")
        runScript("moved")
        assertFalse(notified.readText().contains("Moved"))
        assertTrue(File(work, "telvovia-moved.sh").exists())
    }
}
