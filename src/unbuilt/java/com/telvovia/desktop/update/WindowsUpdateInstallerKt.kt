@file:JvmName("WindowsUpdateInstallerKt")

package com.telvovia.desktop.update

import java.io.File
import java.util.Locale

/**
 * The installer for the running platform, or null when self-update isn't
 * available here (unknown OS, no macOS app bundle, or Linux outside an
 * AppImage).
 */
fun platformUpdateInstaller(
    currentAppBundle: File?,
    available: UpdateCheckResult.UpdateAvailable,
): UpdateInstaller? {
    // Locale.ROOT keeps lowercasing independent of the user's locale. A missing property gives "",
    // which matches nothing and returns null.
    val os = System.getProperty("os.name")?.lowercase(Locale.ROOT) ?: ""
    return when {
        // Must stay ahead of the "win" branch, because "darwin" contains "win".
        os.contains("mac") || os.contains("darwin") ->
            currentAppBundle?.let { MacUpdateInstaller(it) }
        os.contains("win") -> WindowsUpdateInstaller()
        os.contains("linux") ->
            // Linux: only AppImage self-updates.
            System.getenv("APPIMAGE")?.let { LinuxUpdateInstaller(File(it)) }
        else -> null
    }
}
