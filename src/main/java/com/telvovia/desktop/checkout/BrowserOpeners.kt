/*
 * Chooses a browser opener by OS name, and checks PATH for an executable of a given name.
 */
package com.telvovia.desktop.checkout

import java.io.File

/** The default-browser opener per OS. */
object BrowserOpeners {

    /**
     * Matching is a case-insensitive prefix test, so a blank or unknown OS name gets the Linux
     * opener; only the Linux opener receives has.
     */
    fun forOs(
        osName: String = System.getProperty("os.name") ?: "",
        shell: Shell = Shell.real,
        has: (String) -> Boolean = ::commandExists,
        sleep: (Long) -> Unit = { Thread.sleep(it) },
    ): BrowserOpener = when {
        osName.startsWith("Mac", ignoreCase = true) -> MacBrowserOpener(shell)
        osName.startsWith("Windows", ignoreCase = true) -> WindowsBrowserOpener(shell, sleep)
        else -> LinuxBrowserOpener(shell, has, sleep)
    }

    /** `command -v`, without forking. */
    fun commandExists(name: String): Boolean =
        (System.getenv("PATH") ?: "").split(File.pathSeparator).any { dir ->
            val f = File(dir, name)
            f.isFile && f.canExecute()
        }
}
