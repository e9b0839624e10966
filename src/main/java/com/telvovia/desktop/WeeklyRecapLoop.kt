/*
 * The recap loop runs until its coroutine is cancelled or a call throws, and it posts tray
 * notifications whose body is formatted with the kept amount in whole unsigned dollars.
 */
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
 * The weekly recap notification. The loop waits for the next fire instant,
 * re-reads the preference and the ledger, and posts a notification only
 * when the recap shows an amount.
 */
internal suspend fun runWeeklyRecap(appModel: AppModel, trayState: TrayState, recapTitle: String, recapBody: String) {
    while (true) {
        val next = WeeklyRecapNotice.nextFireInstant(Instant.now(), appModel.calendar)
        // Clamped at zero, so a fire instant that has already passed gives an immediate wake-up
        // rather than a negative delay.
        val wait = Duration.between(Instant.now(), next).toMillis().coerceAtLeast(0L)
        delay(wait)
        // A fresh store is read on every round, so a changed preference takes effect at the next
        // fire without restarting the loop.
        val enabled = WeeklyRecapPreferenceStore().load()
        if (enabled) {
            // The recap is computed for the scheduled instant that was just reached, not for the
            // current time.
            val recap = WeeklyRecapNotice.recap(appModel.decisions, next)
            if (recap != null && MoneyFormatting.showsAmount(recap.kept)) {
                trayState.sendNotification(
                    Notification(
                        recapTitle,
                        recapBody.format(MoneyFormatting.wholeDollarUnsigned(recap.kept)),
                        Notification.Type.None,
                    ),
                )
            }
        }
    }
}
