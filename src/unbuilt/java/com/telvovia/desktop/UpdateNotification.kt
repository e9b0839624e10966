package com.telvovia.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState

import com.telvovia.desktop.update.UpdateCheckResult

import java.util.Locale

/**
 * If an update is available while the window is hidden, tell the user via a tray notification.
 * No-op when the window is visible or when no update is available.
 */
internal suspend fun showUpdateNotification(
    updateAvailable: UpdateCheckResult.UpdateAvailable?,
    windowVisible: Boolean,
    trayState: TrayState,
    updateTitleTemplate: String,
    updateNotificationBody: String,
) {
    // With no update result there is nothing to report, so return before checking visibility.
    val version = updateAvailable?.version ?: return
    if (windowVisible) return
    // The version fills the template's format specifier, formatted with the default locale.
    val title = String.format(Locale.getDefault(), updateTitleTemplate, version)
    trayState.sendNotification(Notification(title, updateNotificationBody, Notification.Type.None))
}
