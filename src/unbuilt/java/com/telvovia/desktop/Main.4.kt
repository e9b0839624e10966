/*
 * Event handlers and small helpers for the desktop app root; most take the MutableState holders
 * they change as parameters, so the caller owns the state and these functions only write to it.
 * For updates, an UpdateAvailable result goes to startUpdateInstall, which shows a downloading
 * message and hands installUpdate a callback that turns each reported status into user text
 * through installStatusChanged. Unlock paths set the UpgradeReason before raising the
 * showing-unlock flag, and the walkthrough, recurring and milestones paths close their own view
 * first. What's New dismissals clear the popup and save the release version, and appRootTabs draws
 * the tab row that drives the selected-tab index.
 */
package com.telvovia.desktop

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.premium_word
import com.telvovia.desktop.generated.resources.tab_goals
import com.telvovia.desktop.generated.resources.tab_history
import com.telvovia.desktop.generated.resources.tab_settings
import com.telvovia.desktop.generated.resources.tab_this_week
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.settings.WhatsNewDialog
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.WhatsNewPreferenceStore
import com.telvovia.desktop.support.WhatsNewRelease
import com.telvovia.desktop.update.UpdateCheckResult
import com.telvovia.desktop.update.UpdateInstallStatus
import com.telvovia.desktop.update.installUpdate
import com.telvovia.domain.Plan
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

/**
 * Maps an install status reported by installUpdate to the text shown to the user; the when is used
 * as an expression, so every status it receives must match one of its two branches.
 */
private fun installStatusChanged(
    updateUnsupportedText: String,
    updateFailedText: String,
    installStatus: MutableState<String>,
    status: UpdateInstallStatus,
) {
    installStatus.setInstallStatus(
        when (status) {
            UpdateInstallStatus.Unsupported -> updateUnsupportedText
            is UpdateInstallStatus.Failed -> {
                // The failure reason goes only to stderr, and the user sees the fixed failed text,
                // so the reason is the only diagnostic kept.
                System.err.println("Keep the Diff update failed: ${status.reason}")
                updateFailedText
            }
        }
    )
}

private fun startUpdateInstall(
    downloadingTemplate: String,
    installStatus: MutableState<String>,
    updateUnsupportedText: String,
    updateFailedText: String,
    available: UpdateCheckResult.UpdateAvailable,
) {
    // Fills the template with the version in the default locale, e.g. template "Downloading %s"
    // and version "2.1" give "Downloading 2.1", and shows this before the install starts.
    installStatus.setInstallStatus(String.format(Locale.getDefault(), downloadingTemplate, available.version))
    // Each status that installUpdate reports through this callback replaces the downloading text
    // via installStatusChanged.
    installUpdate(available) { status ->
        installStatusChanged(updateUnsupportedText, updateFailedText, installStatus, status)
    }
}

private fun dismissUpdatePrompt(
    updateAvailable: UpdateCheckResult.UpdateAvailable,
    updatePromptDismissedFor: MutableState<String>,
) {
    // Stores the version rather than a flag, so the dismissal is tied to that one update version.
    updatePromptDismissedFor.setUpdatePromptDismissedFor(updateAvailable.version)
}

private fun installAndDismissUpdatePrompt(
    updateAvailable: UpdateCheckResult.UpdateAvailable,
    startInstall: (UpdateCheckResult.UpdateAvailable) -> Unit,
    updatePromptDismissedFor: MutableState<String>,
) {
    // The version is marked as dismissed before the install starts.
    updatePromptDismissedFor.setUpdatePromptDismissedFor(updateAvailable.version)
    startInstall(updateAvailable)
}

private fun dismissUpdatePromptLater(
    updateAvailable: UpdateCheckResult.UpdateAvailable,
    updatePromptDismissedFor: MutableState<String>,
) {
    // Does the same thing as dismissUpdatePrompt: the version is recorded as dismissed.
    updatePromptDismissedFor.setUpdatePromptDismissedFor(updateAvailable.version)
}

private fun finishWalkthrough(
    showingWalkthrough: MutableState<Boolean>,
    unlockFromWalkthrough: MutableState<Boolean>,
    unlockReason: MutableState<UpgradeReason>,
    showingUnlock: MutableState<Boolean>,
    showPremium: Boolean,
) {
    // The walkthrough is hidden in both cases; the unlock flags change only when showPremium is
    // true.
    showingWalkthrough.setShowingWalkthrough(false)
    if (showPremium) {
        // Marks that the unlock came from the walkthrough and uses the GENERAL reason.
        unlockFromWalkthrough.setUnlockFromWalkthrough(true)
        unlockReason.setUnlockReason(UpgradeReason.GENERAL)
        showingUnlock.setShowingUnlock(true)
    }
}

private fun dismissWelcomeGuide(showingWelcomeGuide: MutableState<Boolean>) {
    showingWelcomeGuide.setShowingWelcomeGuide(false)
}

private fun openUnlockFor(
    unlockReason: MutableState<UpgradeReason>,
    showingUnlock: MutableState<Boolean>,
    reason: UpgradeReason,
) {
    // The reason is set first, so it is already in place when the unlock flag turns true.
    unlockReason.setUnlockReason(reason)
    showingUnlock.setShowingUnlock(true)
}

private fun openRecurringUnlock(
    openUnlock: (UpgradeReason) -> Unit,
    showingRecurring: MutableState<Boolean>,
) {
    // Closes the recurring view before opening the unlock with the RECURRING reason.
    showingRecurring.setShowingRecurring(false)
    openUnlock(UpgradeReason.RECURRING)
}

private fun openMilestonesUnlock(
    openUnlock: (UpgradeReason) -> Unit,
    showingMilestones: MutableState<Boolean>,
) {
    // Closes the milestones view before opening the unlock with the MILESTONES reason.
    showingMilestones.setShowingMilestones(false)
    openUnlock(UpgradeReason.MILESTONES)
}

@Composable
private fun FlowRowScope.appRootTabs(
    selectedTab: Int,
    onSelectedTabChange: (Int) -> Unit,
    appModel: AppModel,
    openUnlock: (UpgradeReason) -> Unit,
) {
    // Tabs use the fixed indices 0 to 3, and a tab is selected only when selectedTab equals its
    // index.
    TabButton(
        label = stringResource(Res.string.tab_this_week),
        selected = selectedTab == 0,
        onClick = { onSelectedTabChange(0) },
    )
    TabButton(
        label = stringResource(Res.string.tab_goals),
        selected = selectedTab == 1,
        onClick = { onSelectedTabChange(1) },
    )
    TabButton(
        label = stringResource(Res.string.tab_history),
        selected = selectedTab == 2,
        onClick = { onSelectedTabChange(2) },
    )
    TabButton(
        label = stringResource(Res.string.tab_settings),
        selected = selectedTab == 3,
        onClick = { onSelectedTabChange(3) },
    )
    // With fill = false, the spacer can take the leftover row space, which pushes the premium
    // button toward the end of the row.
    Spacer(Modifier.weight(1f, fill = false))
    // Shown only to non-premium users; it is never selected and opens the unlock instead of
    // changing selectedTab.
    if (!appModel.isPremium) {
        TabButton(
            label = stringResource(Res.string.premium_word),
            selected = false,
            onClick = { openUnlock(UpgradeReason.GENERAL) },
        )
    }
}

private fun startAnswering(answeringPlan: MutableState<Plan?>, plan: Plan) {
    answeringPlan.setAnsweringPlan(plan)
}

private fun dismissWhatsNew(
    whatsNewStore: WhatsNewPreferenceStore,
    release: WhatsNewRelease,
    whatsNewPopup: MutableState<WhatsNewRelease?>,
) {
    // Clears the popup and saves the release version as the last one seen.
    whatsNewPopup.setWhatsNewPopup(null)
    whatsNewStore.setLastSeenVersion(release.version)
}

private fun dismissWhatsNewFromDialog(
    whatsNewStore: WhatsNewPreferenceStore,
    release: WhatsNewRelease,
    whatsNewPopup: MutableState<WhatsNewRelease?>,
) {
    // Does the same work as dismissWhatsNew for the dialog's normal dismiss.
    whatsNewPopup.setWhatsNewPopup(null)
    whatsNewStore.setLastSeenVersion(release.version)
}

// Like a normal dismiss, but also turns the What's New popup off for good.
private fun dismissWhatsNewForever(
    whatsNewStore: WhatsNewPreferenceStore,
    release: WhatsNewRelease,
    whatsNewPopup: MutableState<WhatsNewRelease?>,
) {
    whatsNewPopup.setWhatsNewPopup(null)
    whatsNewStore.setLastSeenVersion(release.version)
    // Sets the disabled flag after saving the version, so the last seen version is recorded as
    // well.
    whatsNewStore.setDisabled(true)
}

@Composable
private fun showWhatsNewDialog(
    release: WhatsNewRelease,
    whatsNewStore: WhatsNewPreferenceStore,
    whatsNewPopup: MutableState<WhatsNewRelease?>,
) {
    // Connects the dialog's two dismiss actions to the normal and the permanent dismiss handlers.
    WhatsNewDialog(
        release = release,
        onDismiss = { dismissWhatsNewFromDialog(whatsNewStore, release, whatsNewPopup) },
        onDismissForever = { dismissWhatsNewForever(whatsNewStore, release, whatsNewPopup) },
    )
}

/**
 * Read and write accessors over the state's value, so the callers above can use named calls.
 */
private val MutableState<Boolean>.showingUnlock: Boolean
    get() = value

private fun MutableState<Boolean>.setShowingUnlock(value: Boolean) {
    this.value = value
}

private val MutableState<UpgradeReason>.unlockReason: UpgradeReason
    get() = value

private fun MutableState<UpgradeReason>.setUnlockReason(reason: UpgradeReason) {
    value = reason
}

/**
 * Sends a plain notification of type None with the given title and message.
 */
private fun TrayState.sendTrayNotification(title: String, message: String) {
    sendNotification(Notification(title, message, Notification.Type.None))
}
