/*
 * Puts the available version into the update title and posts it to the tray, but only while the
 * window is hidden.
 */
package com.telvovia.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import com.telvovia.desktop.update.UpdateCheckResult
import java.util.Locale

/** Sends a tray notification about an available update while the window is hidden. */
suspend fun notifyUpdateAvailable(
    updateAvailable: UpdateCheckResult.UpdateAvailable?,
    windowVisible: Boolean,
    trayState: TrayState,
    updateTitleTemplate: String,
    updateNotificationBody: String,
) {
    // A null result or a null version ends the call without a notification.
    val version = updateAvailable?.version ?: return
    if (!windowVisible) {
        trayState.sendNotification(
            Notification(
                title = String.format(Locale.getDefault(), updateTitleTemplate, version),
                message = updateNotificationBody,
            ),
        )
    }
}
