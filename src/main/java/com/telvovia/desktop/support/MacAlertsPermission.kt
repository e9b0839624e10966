/*
 * Checks and requests permission to show alerts by running the bundled helper. status() runs the
 * helper binary with --status and maps its output through parseMacStatus. ask() launches the
 * helper app with --authorize and then reads the status again. A missing helper directory, or a
 * runner that returns null, gives NO_SYSTEM_SETTING.
 */
package com.telvovia.desktop.support

import java.io.File

/** The macOS implementation, asking through the bundled KtdNotify helper; the helper runner is injectable. */
class MacAlertsPermission(
    private val helper: File?,
    private val run: (List<String>, Long) -> String? = ::runForOutput,
) : AlertsPermission {
    override fun status(): AlertsAccess {
        val app = helper?.takeIf { it.isDirectory } ?: return AlertsAccess.NO_SYSTEM_SETTING
        val out = run(listOf(File(app, "Contents/MacOS/KtdNotify").path, "--status"), 25)
            ?: return AlertsAccess.NO_SYSTEM_SETTING
        return parseMacStatus(out)
    }

    override fun ask(): AlertsAccess {
        val app = helper?.takeIf { it.isDirectory } ?: return AlertsAccess.NO_SYSTEM_SETTING
        // Never demote a recorded answer.
        if (status() != AlertsAccess.NOT_ASKED) return status()
        // Launch the helper through `open`; -W waits until the helper exits.
        run(listOf("/usr/bin/open", "-g", "-n", "-W", "-a", app.path, "--args", "--authorize"), 130)
        // Reads the status again after the helper exits, so if no choice was recorded the result
        // can still be NOT_ASKED.
        return status()
    }

    companion object {
        /**
         * Takes the first digit after "authorization=", so "authorization=2" maps to ALLOWED, and
         * output without that pattern maps to NO_SYSTEM_SETTING.
         */
        fun parseMacStatus(output: String): AlertsAccess =
            // Unknown helper codes are treated like a failed probe.
            when (Regex("authorization=(\\d)").find(output)?.groupValues?.get(1)?.toIntOrNull()) {
                0 -> AlertsAccess.NOT_ASKED
                1 -> AlertsAccess.TURNED_OFF
                2, 3 -> AlertsAccess.ALLOWED
                else -> AlertsAccess.NO_SYSTEM_SETTING
            }
    }
}
