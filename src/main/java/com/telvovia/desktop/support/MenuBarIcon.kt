/*
 * Asks macOS whether its menu bar is dark, so the tray icon can be drawn to stand out on it.
 */
package com.telvovia.desktop.support

/** The look of the menu bar the tray icon sits in. */
object MenuBarIcon {
    /**
     * True when the macOS appearance is Dark (`defaults read -g AppleInterfaceStyle` prints "Dark";
     * in Light mode the key is absent). Other systems, and any failure to ask, give false. Blocks
     * while the command runs, so callers ask from an IO thread.
     */
    fun barIsDark(): Boolean {
        if (DesktopOs.current != DesktopOs.MAC) return false
        return runCatching {
            val process = ProcessBuilder("defaults", "read", "-g", "AppleInterfaceStyle")
                .redirectErrorStream(true)
                .start()
            process.inputStream.bufferedReader().use { it.readText() }.trim() == "Dark"
        }.getOrDefault(false)
    }
}
