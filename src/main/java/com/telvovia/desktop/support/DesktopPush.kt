/*
 * Builds the OsScheduler for the current platform and finds the files it needs. platformScheduler
 * picks a branch from os.name. The helpers then resolve paths: the enclosing .app bundle and its
 * helper app on Mac, the helper exe and the app's own executable on Windows, and the AppImage path
 * on Linux. Each lookup returns null when its target is absent, and the ktd.notify.helper property
 * overrides the bundled helper on Mac and Windows.
 */
package com.telvovia.desktop.support

import java.io.File

/**
 * Picks the OS scheduler for the platform this JVM runs on and locates the
 * native helpers and executables it needs.
 */
internal object DesktopPush {

    /**
     * The KtdNotify.app helper inside the running .app bundle, or the
     * directory the `ktd.notify.helper` system property points at. Null when
     * that directory does not exist.
     */
    fun macHelper(): File? {
        val override = System.getProperty("ktd.notify.helper")?.takeIf { it.isNotBlank() }
        // A set override is final: if it names no existing directory the result is null, with no
        // fallback to the bundle.
        if (override != null) return File(override).takeIf { it.isDirectory }
        val bundle = runningBundle() ?: return null
        return File(bundle, "Contents/Helpers/KtdNotify.app").takeIf { it.isDirectory }
    }

    /**
     * Walks `java.home` up to the enclosing `*.app` bundle. Null outside a
     * bundled launch.
     */
    fun runningBundle(): File? {
        // Example: a java.home inside X.app/Contents/runtime climbs up to X.app. An empty property
        // gives File(""), whose parent is null, so the loop ends at once.
        var dir: File? = File(System.getProperty("java.home").orEmpty())
        while (dir != null) {
            if (dir.name.endsWith(".app")) return dir
            dir = dir.parentFile
        }
        return null
    }

    /**
     * The packaged notify/KtdNotify.exe helper under the app's resources
     * directory, or the file the `ktd.notify.helper` system property points
     * at. Null when that file does not exist.
     */
    fun windowsHelper(): File? {
        val override = System.getProperty("ktd.notify.helper")?.takeIf { it.isNotBlank() }
        if (override != null) return File(override).takeIf { it.isFile }
        val resources = System.getProperty("compose.application.resources.dir") ?: return null
        return File(resources, "notify/KtdNotify.exe").takeIf { it.isFile }
    }

    /**
     * The running process's executable. Null when it is unknown, missing, or a
     * `java` launcher rather than the app's own exe.
     */
    fun windowsAppExe(): File? {
        val command = ProcessHandle.current().info().command().orElse(null) ?: return null
        // Under a plain java launcher the command's file name starts with java, so it is rejected
        // and only the packaged exe is returned.
        return File(command).takeIf { it.isFile && !it.name.lowercase().startsWith("java") }
    }

    fun windowsScheduler(): OsScheduler =
        WindowsTaskScheduler(windowsHelper(), windowsAppExe())

    /**
     * The Linux scheduler, given the AppImage path when the app runs from one.
     */
    fun linuxScheduler(): OsScheduler {
        val appImage = System.getenv("APPIMAGE")?.takeIf { it.isNotBlank() }?.let(::File)
        return LinuxUserScheduler(appImage)
    }

    /**
     * The scheduler for the platform this JVM was launched on, or a no-op on
     * an unrecognized OS.
     */
    fun platformScheduler(): OsScheduler {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            os.contains("win") -> windowsScheduler()
            os.contains("linux") -> linuxScheduler()
            // This check uses the raw, case-sensitive name: "Mac OS X" reaches the else branch,
            // while an unrecognized name such as FreeBSD gets NoOsScheduler.
            !System.getProperty("os.name").orEmpty().startsWith("Mac") -> NoOsScheduler
            else -> {
                val helper = macHelper()
                // The label suffix depends only on whether java.home lies inside an .app bundle, so
                // an unbundled run gets the .dev value.
                val bundle = runningBundle()
                MacLaunchAgentScheduler(
                    helper = helper,
                    labelSuffix = if (bundle == null) ".dev" else "",
                    appBundle = bundle,
                )
            }
        }
    }
}
