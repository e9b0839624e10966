/*
 * Builds the app's per-user data folder, a TelvoVia directory under an OS-specific base that the
 * OS name, environment and home parameters choose.
 */
package com.telvovia.desktop.support

import java.io.File
import java.util.Locale

/** Resolves the per-user directory the app keeps its data in, following each OS's convention. */
object AppStorageDirectory {

    fun resolve(
        osName: String = System.getProperty("os.name").orEmpty(),
        env: (String) -> String? = System::getenv,
        userHome: String = System.getProperty("user.home").orEmpty()
    ): File {
        // The match is a case-insensitive substring check, and the first matching branch wins.
        val normalized = osName.lowercase()
        // On Linux with XDG_DATA_HOME unset, home /home/x gives /home/x/.local/share/TelvoVia.
        return when {
            "win" in normalized ->
                File(env("LOCALAPPDATA") ?: File(userHome, "AppData\\Local").path, "TelvoVia")

            "mac" in normalized || "darwin" in normalized ->
                File(File(userHome, "Library/Application Support"), "TelvoVia")

            else -> File(env("XDG_DATA_HOME") ?: File(userHome, ".local/share").path, "TelvoVia")
        }
    }
}
