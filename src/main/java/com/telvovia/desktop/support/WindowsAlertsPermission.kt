/*
 * Reports whether Windows toast alerts are allowed by running the helper with `--status` and
 * parsing its output. A missing helper file or a null result from `run` yields NO_SYSTEM_SETTING,
 * and `ask` performs the same read without prompting.
 */
package com.telvovia.desktop.support

import java.io.File

/** Windows toast permission, read from the helper's `--status` output. */
class WindowsAlertsPermission(
    private val helper: File?,
    private val run: (List<String>, Long) -> String? = ::runForOutput,
) : AlertsPermission {

    override fun status(): AlertsAccess {
        val exe = helper?.takeIf { it.isFile } ?: return AlertsAccess.NO_SYSTEM_SETTING
        val output = run(listOf(exe.path, "--status"), 20L) ?: return AlertsAccess.NO_SYSTEM_SETTING
        return parseWindowsStatus(output)
    }

    // Asking is the same read as checking.
    override fun ask(): AlertsAccess = status()

    companion object {
        /** Maps the helper's `setting=<value>` line; output without it means no system setting. */
        fun parseWindowsStatus(output: String): AlertsAccess {
            // Only the first `setting=` match counts, and `\w+` stops at the first non-word
            // character. For example, `setting=Enabled` gives ALLOWED, `setting=enabled` also
            // gives ALLOWED, and `setting=Disabled` gives TURNED_OFF.
            val setting = Regex("setting=(\\w+)").find(output)?.groupValues?.get(1)
                ?: return AlertsAccess.NO_SYSTEM_SETTING
            return if (setting.equals("Enabled", ignoreCase = true)) AlertsAccess.ALLOWED
            else AlertsAccess.TURNED_OFF
        }
    }
}
