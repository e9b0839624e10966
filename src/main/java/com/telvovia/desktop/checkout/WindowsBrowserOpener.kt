/*
 * Opens a URL with cmd's start command, then runs a PowerShell script that brings a fresh window
 * to the front. The URL is validated as a URI and escaped for cmd first. The time recorded before
 * launch lets the script choose processes started after it. Only an invalid URL or a failed launch
 * returns false; the focus step's result is ignored.
 */
package com.telvovia.desktop.checkout

import java.net.URI

/** Opens the URL in the default browser (cmd /c start), then best-effort raises
 *  the newest window that surfaced since [open] was called via AppActivate. */
class WindowsBrowserOpener(
    private val shell: Shell,
    private val sleep: (Long) -> Unit,
) : BrowserOpener {
    override fun open(url: String): Boolean {
        val target = cmdArgument(url) ?: return false
        val mark = System.currentTimeMillis()
        // The empty string fills start's title argument, so the target is not taken as the window
        // title.
        if (!shell.run(listOf("cmd", "/c", "start", "", target)).ok) return false
        sleep(1200) // let the browser window appear
        shell.run(listOf("powershell", "-NoProfile", "-NonInteractive", "-Command",
            activateNewestWindowSince(mark)))
        return true
    }

    /** Well-formed URI with cmd.exe operators caret-escaped, or null if [url] is not a URI. */
    private fun cmdArgument(url: String): String? {
        if (runCatching { URI(url) }.isFailure) return null
        // Each operator gets a caret prefix, so a?x=1&y=2 becomes a?x=1^&y=2.
        return url.replace(Regex("[&()^|<>]")) { "^" + it.value }
    }

    companion object {
        /** Raise the newest window-bearing process started since [markMillis]
         *  (epoch ms of the open); fall back to any running known browser with a window. */
        fun activateNewestWindowSince(markMillis: Long): String {
            // The epoch milliseconds are converted to local time so they compare with Get-Process
            // StartTime, which is a local DateTime.
            val since = "[DateTimeOffset]::FromUnixTimeMilliseconds($markMillis).LocalDateTime"
            return "\$t=$since; " +
                "\$p=Get-Process | Where-Object { " +
                "\$_.MainWindowHandle -ne 0 -and \$_.StartTime -gt \$t } | " +
                "Sort-Object StartTime -Descending | Select-Object -First 1; " +
                "if (-not \$p) { \$p = Get-Process -Name msedge,chrome,firefox,brave,opera,vivaldi " +
                "-ErrorAction SilentlyContinue | Where-Object { \$_.MainWindowHandle -ne 0 } | " +
                "Select-Object -First 1 }; " +
                "if (\$p) { (New-Object -ComObject WScript.Shell).AppActivate(\$p.Id) | Out-Null }"
        }
    }
}
