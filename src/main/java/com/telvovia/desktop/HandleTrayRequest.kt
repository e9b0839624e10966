/*
 * Handles one tray menu request by setting the Compose state flags that open dialogs or by
 * switching tabs, then calls onTrayRequestHandled so the request is consumed. The premium-gated
 * entries (UPGRADE, WIDGETS, SYNC, LOCK) open the unlock screen with a matching UpgradeReason, but
 * never while first run is active. A feedback push tap updates the prompt store and records a
 * stats event before the feedback dialog opens.
 */
package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.FeedbackPromptStore
import com.telvovia.desktop.support.Stats
import com.telvovia.desktop.support.TrayRequest
import com.telvovia.domain.FeedbackPrompt
import com.telvovia.domain.FeedbackPromptOutcome
import java.time.Instant

internal suspend fun handleTrayRequest(
    trayRequest: TrayRequest?,
    appModel: AppModel,
    firstRunActive: Boolean,
    onSelectedTabChange: (Int) -> Unit,
    currentTabName: String,
    feedbackStore: FeedbackPromptStore,
    // Called once a non-null request has been handled.
    onTrayRequestHandled: () -> Unit,
    unlockReason: MutableState<UpgradeReason>,
    showingUnlock: MutableState<Boolean>,
    showingPlanSpend: MutableState<Boolean>,
    showingWhatsNew: MutableState<Boolean>,
    showingWelcomeGuide: MutableState<Boolean>,
    feedbackOpen: MutableState<FeedbackOpen?>,
) {
    // A null request returns here, so no state changes and the handled callback is skipped.
    val request = trayRequest ?: return
    when (request) {
        // A premium user, or any user during first run, gets no dialog, yet the request still
        // counts as handled below.
        TrayRequest.UPGRADE -> if (!appModel.isPremium && !firstRunActive) {
            unlockReason.value = UpgradeReason.GENERAL
            showingUnlock.value = true
        }
        TrayRequest.PLAN_SPEND -> showingPlanSpend.value = true
        TrayRequest.WIDGETS -> if (!appModel.isPremium && !firstRunActive) {
            unlockReason.value = UpgradeReason.WIDGETS
            showingUnlock.value = true
        }
        // With the capability, this switches to tab index 3 even during first run; without it
        // during first run, nothing happens.
        TrayRequest.SYNC -> if (appModel.capabilities.allowsCrossDeviceSync) {
            onSelectedTabChange(3)
        } else if (!firstRunActive) {
            unlockReason.value = UpgradeReason.SYNC
            showingUnlock.value = true
        }
        TrayRequest.LOCK -> if (appModel.capabilities.allowsAppLock) {
            onSelectedTabChange(3)
        } else if (!firstRunActive) {
            unlockReason.value = UpgradeReason.APP_LOCK
            showingUnlock.value = true
        }
        TrayRequest.WHATS_NEW -> showingWhatsNew.value = true
        TrayRequest.LANGUAGE -> onSelectedTabChange(3)
        TrayRequest.WELCOME_GUIDE -> showingWelcomeGuide.value = true
        // A manual request passes the raw tab name with prompted false, unlike the push path
        // below.
        TrayRequest.SEND_FEEDBACK -> feedbackOpen.value = FeedbackOpen(currentTabName, fromPrompt = false)
        TrayRequest.FEEDBACK_PUSH -> {
            // Applied before Stats.record, so the ask_number below is read from the store state
            // after this outcome.
            feedbackStore.apply(
                FeedbackPromptOutcome.PushTapped(Instant.now()),
            )
            Stats.record(
                "feedback_prompt", mapOf(
                    "step" to "push_tapped",
                    "before" to FeedbackPrompt.beforeName(currentTabName),
                    "ask_number" to
                        FeedbackPrompt.askNumber(feedbackStore.state.askCount).toString(),
                ),
            )
            feedbackOpen.value = FeedbackOpen(currentTabName, fromPrompt = true)
        }
    }
    // Runs for every non-null request, including gated ones that changed no state.
    onTrayRequestHandled()
}
