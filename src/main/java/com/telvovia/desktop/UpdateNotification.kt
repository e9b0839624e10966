package com.telvovia.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState

import com.telvovia.desktop.update.UpdateCheckResult

import java.util.Locale

/**
 * Notifies the user that an update is available.
 *
 * A Notification is sent via [trayState] only when the main window is not
 * visible. Nothing is sent when there is no update or it has no version.
 */
fun showUpdateNotification(
    updateAvailable: UpdateCheckResult.UpdateAvailable?,
    windowVisible: Boolean,
    trayState: TrayState,
    updateTitleTemplate: String,
    updateNotificationBody: String,
) {
    // A null result means there is no update, so nothing is shown.
    val update = updateAvailable ?: return
    val version = update.version ?: return
    // Nothing is sent while the window is visible, and the update is not kept for later.
    if (!windowVisible) {
        // The version fills the title template using the default locale. Any extra argument a
        // template does not consume is ignored.
        val notification = Notification(
            String.format(Locale.getDefault(), updateTitleTemplate, version),
            updateNotificationBody,
            Notification.Type.None,
        )
        trayState.sendNotification(notification)
    }
}
