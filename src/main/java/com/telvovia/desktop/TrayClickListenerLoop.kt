/*
 * Polls the system tray once a second and gives each tray icon not yet seen the one shared
 * QuickAddMouseListener built with quickAddAt. The loop ends only when its coroutine is cancelled at
 * delay.
 */
package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import java.awt.Point
import java.awt.SystemTray
import java.awt.TrayIcon
import kotlinx.coroutines.delay

/**
 * Attaches one shared mouse listener to every [TrayIcon] in the system tray.
 * The tray is polled once a second so icons added later also get the listener;
 * icons that already have it are tracked by identity in `attached`.
 */
internal class TrayClickListenerLoop(private val quickAddAt: MutableState<Point?>) {
    suspend fun run() {
        val listener = QuickAddMouseListener(quickAddAt)
        val attached = mutableSetOf<TrayIcon>()
        while (true) {
            // If getting the tray throws, this pass is skipped and polling continues. attached.add
            // is false for icons already seen, so each icon gets the listener only once.
            runCatching { SystemTray.getSystemTray().trayIcons }.getOrNull()
                ?.filter { icon -> attached.add(icon) }
                ?.forEach { icon -> icon.addMouseListener(listener) }
            delay(1000)
        }
    }
}
