package com.telvovia.desktop.support

import java.io.File

/**
 * Keeps the embedded Siri App Intents extension registered with macOS via `pluginkit`.
 *
 * Non-fatal throughout: registration runs on a daemon thread and any failure is ignored.
 */
object MacSiri {

    /** True when this launch runs from a bundle that ships the Siri extension. */
    fun isInstalled(appPath: String? = System.getProperty("jpackage.app-path")): Boolean =
        extension(appPath) != null

    /** Registers the extension against this bundle if one ships with it. A no-op elsewhere. */
    fun registerInBackground() {
        val extension = extension(System.getProperty("jpackage.app-path")) ?: return
        // A daemon thread, so a slow or hung pluginkit never keeps the app from exiting.
        val worker = Thread({
            // A missing pluginkit or a failed start is swallowed here, and the exit code is never
            // checked.
            runCatching {
                ProcessBuilder("/usr/bin/pluginkit", "-a", extension.absolutePath)
                    .redirectErrorStream(true)
                    .start()
                    .waitFor()
            }
        }, "siri-registration")
        worker.isDaemon = true
        worker.start()
    }

    /**
     * The embedded extension, when this launch is running from inside a bundle. jpackage reports the
     * launching executable (`Contents/MacOS/Keep the Diff`), so the bundle's Contents directory is
     * two levels up.
     */
    private fun extension(appPath: String?): File? {
        if (appPath == null) return null
        // A path without two parents can't be inside a bundle, so there is no extension.
        val contents = File(appPath).parentFile?.parentFile ?: return null
        val extension = File(contents, "Extensions/TelvoViaDesktopIntents.appex")
        return extension.takeIf { it.isDirectory }
    }
}
