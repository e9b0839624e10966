package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import java.awt.Point
import java.awt.SystemTray
import java.awt.TrayIcon
import kotlinx.coroutines.delay

// Check the tray once a second and attach the click listener to every icon
// not seen before.
private suspend fun watchTrayIcons(quickAddAt: MutableState<Point?>) {
    val listener = TrayClickListener(quickAddAt)
    // add returns false for icons already seen, so each icon gets the listener once.
    val attached = mutableSetOf<TrayIcon>()
    while (true) {
        // getSystemTray throws where no tray is supported; that pass is skipped and retried a
        // second later.
        runCatching { SystemTray.getSystemTray().trayIcons }.getOrNull()?.forEach { icon ->
            if (attached.add(icon)) icon.addMouseListener(listener)
        }
        delay(1_000)
    }
}
