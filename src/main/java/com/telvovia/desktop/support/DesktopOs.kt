/*
 * Classifies the launch OS by substrings of the lowercased os.name property, computed lazily once.
 */
package com.telvovia.desktop.support

/**
 * The operating system the desktop app was launched on.
 */
internal enum class DesktopOs {
    MAC,
    WINDOWS,
    LINUX;

    companion object {
        /** Resolved once; the launch OS does not change while the app runs. */
        val current: DesktopOs by lazy {
            val name = System.getProperty("os.name").orEmpty().lowercase()
            when {
                name.contains("mac") -> MAC
                // Mac is tested first. Any name matching neither check, including a missing
                // property, becomes LINUX.
                name.contains("win") -> WINDOWS
                else -> LINUX
            }
        }
    }
}
