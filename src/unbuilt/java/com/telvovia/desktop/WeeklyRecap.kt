package com.telvovia.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState

import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.WeeklyRecapPreferenceStore
import com.telvovia.domain.WeeklyRecapNotice

import java.time.Duration
import java.time.Instant

import kotlinx.coroutines.delay

/**
 * Fires the weekly-recap desktop notification.
 *
 * Self-scheduling: sleeps until the next fire instant, delivers at most one
 * recap, then sleeps again. If the app is not running at the fire time, the
 * recap is missed (not queued).
 *
 * Checks on every fire (not at setting-change time):
 *  - Preference toggle — if off, skip.
 *  - No recap from the domain — skip.
 */
suspend fun runWeeklyRecap(
    appModel: AppModel,
    trayState: TrayState,
    recapTitle: String,
    recapBody: String,
) {
    // Loops until the calling coroutine is cancelled; delay is where cancellation takes effect.
    while (true) {
        // Sleep until the next scheduled fire instant.
        val fireAt = WeeklyRecapNotice.nextFireInstant(Instant.now(), appModel.calendar)
        // A fire instant already reached gives a zero delay, so the fire happens at once.
        val delayMillis = Duration.between(Instant.now(), fireAt).toMillis().coerceAtLeast(0)
        delay(delayMillis)

        // Preference toggle — checked on every fire (not at setting-change time).
        val prefStore = WeeklyRecapPreferenceStore()
        // The store is reloaded on every fire, so a toggle changed during the sleep applies here.
        // Skipping waits for the next fire instant.
        if (!prefStore.load()) continue

        // Pass the scheduled fire instant; skip this fire when there is no recap.
        val recap = WeeklyRecapNotice.recap(appModel.decisions, fireAt)
            ?: continue

        // Build and send the notification.
        val keptAmount = recap.kept
        // recapBody needs a format specifier for the whole-dollar kept amount.
        val body = String.format(
            recapBody,
            MoneyFormatting.wholeDollarUnsigned(keptAmount),
        )
        trayState.sendNotification(
            Notification(
                title = recapTitle,
                message = body,
                type = Notification.Type.None,
            ),
        )
    }
}
