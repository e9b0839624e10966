/*
 * Small composable pieces that wire the desktop app's dialogs and screens to state owned by the
 * caller: buttons, crash and feature report forms, the unlock screen and the What's New page.
 * State arrives as MutableState objects, so each piece reads or clears a flag that the caller also
 * watches; writing to one recomposes whoever reads it.
 */
package com.telvovia.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.license.UnlockScreen
import com.telvovia.desktop.settings.ProblemReportForm
import com.telvovia.desktop.settings.WhatsNewScreen
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.LanguagePreference
import com.telvovia.desktop.support.WhatsNew
import com.telvovia.wire.ProblemReport

@Composable
private fun CloseButton(onClose: () -> Unit) {
    TextButton(onClick = onClose) { Text(Strings.ACTION_CLOSE) }
}

/** A form reporting a crash -- it takes the crash as its context. */
@Composable
private fun CrashReportForm(
    askingAboutCrash: MutableState<Crash?>,
    onClose: () -> Unit,
) {
    // The value is read during composition, so a change to askingAboutCrash recomposes the form
    // with the new crash, and a null value reaches the form as is.
    ProblemReportForm(askingAboutCrash.value, onClose)
}

/** A form requesting a feature, with no crash attached. */
@Composable
private fun FeatureRequestForm(onClose: () -> Unit) {
    ProblemReportForm(crash = null, onClose = onClose, kind = ProblemReport.Kind.FEATURE)
}

@Composable
private fun LapseNoticeButton(showLapseNotice: MutableState<Boolean>) {
    // Dismissing only clears the flag; hiding the notice is left to whoever reads showLapseNotice.
    TextButton(onClick = { showLapseNotice.value = false }) { Text(Strings.ACTION_OK) }
}

@Composable
private fun UnlockScreenHost(
    license: LicenseClient,
    account: AccountClient,
    appModel: AppModel,
    showingUnlock: MutableState<Boolean>,
    unlockFromWalkthrough: MutableState<Boolean>,
    unlockReason: MutableState<UpgradeReason?>,
) {
    // Both callbacks clear the same two flags. onUnlocked clears them before setting the
    // entitlement, and runCatching discards any failure there, so the screen closes either way.
    UnlockScreen(
        license = license,
        account = account,
        onUnlocked = {
            showingUnlock.value = false
            unlockFromWalkthrough.value = false
            runCatching { appModel.setEntitlementFromServer(true) }
        },
        onBack = {
            showingUnlock.value = false
            unlockFromWalkthrough.value = false
        },
        returnsToWalkthrough = unlockFromWalkthrough.value,
        reason = unlockReason.value,
    )
}

/** The What's New page, rendered in the user's language. */
@Composable
private fun WhatsNewPage(currentLanguage: LanguagePreference, onClose: () -> Unit) {
    WhatsNewScreen(WhatsNew.releases(currentLanguage.effectiveTag()), onClose)
}
