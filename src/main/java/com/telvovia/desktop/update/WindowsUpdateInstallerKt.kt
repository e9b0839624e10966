@file:JvmName("WindowsUpdateInstallerKt")

package com.telvovia.desktop.update

import java.io.File

/**
 * The installer for the platform we are running on. Returns null where there is
 * no safe one.
 */
fun platformUpdateInstaller(currentAppBundle: File?): UpdateInstaller? {
    val os = System.getProperty("os.name")?.lowercase().orEmpty()
    return when {
        // Mac is tested first because "darwin" also contains "win".
        os.contains("mac") || os.contains("darwin") ->
            currentAppBundle?.let { MacUpdateInstaller(it) }
        os.contains("win") -> WindowsUpdateInstaller()
        os.contains("linux") ->
            // Linux: only AppImage self-updates.
            System.getenv("APPIMAGE")?.let { LinuxUpdateInstaller(File(it)) }
        else -> null
    }
}
