package com.telvovia.desktop

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.settings.WhatsNewDialog
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.LanguagePreference
import com.telvovia.desktop.support.WhatsNewPreferenceStore
import com.telvovia.desktop.support.WhatsNewRelease
import com.telvovia.desktop.update.UpdateCheckResult
import com.telvovia.desktop.update.UpdateInstallStatus
import com.telvovia.desktop.update.installUpdate
import com.telvovia.domain.Plan
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

/** Default tab-change callback that does nothing. */
private fun ignoreTabChange(i: Int) = Unit

/** Default language-change callback that does nothing. */
private fun ignoreLanguageChange(language: LanguagePreference) = Unit

/** Shows a plain system notification through the tray. */
private fun sendTrayNotification(trayState: TrayState, title: String, message: String) =
    trayState.sendNotification(Notification(title, message, Notification.Type.None))

/**
 * Shows the download status for the offered version and starts the installation, replacing the
 * status with a localized message if the installation is unsupported or fails.
 */
private fun startUpdateInstall(
    downloadingTemplate: String,
    installStatus: MutableState<String?>,
    updateUnsupportedText: String,
    updateFailedText: String,
    available: UpdateCheckResult.UpdateAvailable,
) {
    // The template must take the version as its single format argument; this status is shown until
    // the install callback replaces it.
    installStatus.value = String.format(Locale.getDefault(), downloadingTemplate, available.version)
    // The when is used as a value, so it must cover every UpdateInstallStatus; a new status needs
    // a branch here or this stops compiling.
    installUpdate(available) { status ->
        installStatus.value = when (status) {
            UpdateInstallStatus.Unsupported -> updateUnsupportedText
            is UpdateInstallStatus.Failed -> {
                System.err.println("Keep the Diff update failed: ${status.reason}")
                // The technical reason goes to stderr; the user sees the localized message.
                updateFailedText
            }
        }
    }
}

/** Remembers that the prompt for this update version was dismissed. */
private fun dismissUpdatePrompt(
    updateAvailable: UpdateCheckResult.UpdateAvailable,
    updatePromptDismissedFor: MutableState<String?>,
) {
    updatePromptDismissedFor.value = updateAvailable.version
}

/** Dismisses the update prompt for this version and starts installing it. */
private fun installFromUpdatePrompt(
    updateAvailable: UpdateCheckResult.UpdateAvailable,
    startInstall: (UpdateCheckResult.UpdateAvailable) -> Unit,
    updatePromptDismissedFor: MutableState<String?>,
) {
    // The version is recorded before the install starts, so it stays dismissed even if
    // startInstall throws.
    updatePromptDismissedFor.value = updateAvailable.version
    startInstall(updateAvailable)
}

/** Closes the walkthrough and, if requested, opens the unlock dialog. */
private fun closeWalkthrough(
    showingWalkthrough: MutableState<Boolean>,
    showingUnlock: MutableState<Boolean>,
    showPremium: Boolean,
) {
    showingWalkthrough.value = false
    if (showPremium) {
        // The walkthrough flag is cleared first, so both dialogs are never flagged open at once.
        setShowingUnlock(showingUnlock, true)
    }
}

/** Main tab buttons, followed by a Premium button while the app is not unlocked. */
@Composable
private fun FlowRowScope.TabBar(
    selectedTab: Int,
    onSelectedTabChange: (Int) -> Unit,
    appModel: AppModel,
    showingUnlock: MutableState<Boolean>,
) {
    // Indices 0 to 3 must match the values selectedTab takes. Keying on the callback rebuilds the
    // lambdas when it changes, so a stale callback is never called.
    TabButton(stringResource(Res.string.tab_this_week), selectedTab == 0, remember(onSelectedTabChange) { { onSelectedTabChange(0) } })
    TabButton(stringResource(Res.string.tab_goals), selectedTab == 1, remember(onSelectedTabChange) { { onSelectedTabChange(1) } })
    TabButton(stringResource(Res.string.tab_history), selectedTab == 2, remember(onSelectedTabChange) { { onSelectedTabChange(2) } })
    TabButton(stringResource(Res.string.tab_settings), selectedTab == 3, remember(onSelectedTabChange) { { onSelectedTabChange(3) } })
    // The weighted spacer pushes the Premium button to the far end of the row.
    Spacer(Modifier.weight(1f))
    if (!appModel.isPremium) {
        // Passes false so the Premium button is never drawn as the selected tab.
        TabButton(stringResource(Res.string.premium_word), false, remember { { showingUnlock.value = true } })
    }
}

/** Sets the plan that is being answered. */
private fun selectAnsweringPlan(answeringPlan: MutableState<Plan?>, plan: Plan) {
    answeringPlan.value = plan
}

/**
 * Shows the notes for a release. Both actions close the popup and mark the release as seen;
 * the second one also turns these popups off.
 */
@Composable
private fun whatsNewDialog(
    release: WhatsNewRelease,
    whatsNewStore: WhatsNewPreferenceStore,
    whatsNewPopup: MutableState<WhatsNewRelease?>,
) = WhatsNewDialog(
    release,
    remember(whatsNewStore, release) {
        {
            whatsNewPopup.value = null
            whatsNewStore.lastSeenVersion = release.version
        }
    },
    remember(whatsNewStore, release) {
        {
            whatsNewPopup.value = null
            whatsNewStore.lastSeenVersion = release.version
            // Only this action turns the popups off; both actions still record the release as
            // seen.
            whatsNewStore.disabled = true
        }
    },
)

/** Closes the release-notes popup and marks the release as seen. */
private fun dismissWhatsNew(
    whatsNewStore: WhatsNewPreferenceStore,
    release: WhatsNewRelease,
    whatsNewPopup: MutableState<WhatsNewRelease?>,
) {
    whatsNewPopup.value = null
    whatsNewStore.lastSeenVersion = release.version
}

private fun getShowingUnlock(showingUnlock: MutableState<Boolean>): Boolean = showingUnlock.value

private fun setShowingUnlock(showingUnlock: MutableState<Boolean>, value: Boolean) {
    showingUnlock.value = value
}

private fun getShowLapseNotice(showLapseNotice: MutableState<Boolean>): Boolean = showLapseNotice.value

private fun setShowLapseNotice(showLapseNotice: MutableState<Boolean>, value: Boolean) {
    showLapseNotice.value = value
}
