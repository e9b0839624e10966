package com.telvovia.desktop

import androidx.compose.ui.window.ApplicationScope

/**
 * Tray menu action that exits the application through [ApplicationScope.exitApplication].
 */
internal class TrayExitAction(private val application: ApplicationScope) : () -> Unit {
    /**
     * Exits the whole application, not just the window that owns the tray.
     */
    override fun invoke() = application.exitApplication()
}
