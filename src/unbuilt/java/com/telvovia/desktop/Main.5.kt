/*
 * Holds private accessors that read and write the Compose MutableState cells behind the app root's
 * dialog flags, selected Plan, crash prompt, update-check result and install status, plus
 * composables for the update and review prompts. Each accessor takes its state cell as a parameter
 * instead of owning one, so callers pass the same cell the UI reads. The update prompt pieces take
 * an UpdateCheckResult.UpdateAvailable and the dismissed-version cell and pass them to
 * installUpdateAction or laterUpdateAction on click. The review button closes its prompt before
 * trying to open the review link in the system browser.
 */
package com.telvovia.desktop

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.review_prompt_leave_review
import com.telvovia.desktop.generated.resources.update_prompt_install
import com.telvovia.desktop.generated.resources.update_prompt_later
import com.telvovia.desktop.generated.resources.update_prompt_title
import com.telvovia.desktop.support.WebsiteLink
import com.telvovia.desktop.support.WhatsNewRelease
import com.telvovia.desktop.update.UpdateCheckResult
import com.telvovia.domain.Plan
import com.telvovia.wire.Crash
import java.awt.Desktop
import java.net.URI
import org.jetbrains.compose.resources.stringResource

// Readers and writers for the app root's dialog and prompt state.

private fun showLapseNotice(showLapseNotice: MutableState<Boolean>): Boolean = showLapseNotice.value

/**
 * Writing .value on a Compose MutableState causes any composable that read this cell during
 * composition to recompose, so the setters are how the dialogs are shown or hidden.
 */
private fun setShowLapseNotice(showLapseNotice: MutableState<Boolean>, value: Boolean) {
    showLapseNotice.value = value
}

private fun showingAddDecision(showingAddDecision: MutableState<Boolean>): Boolean = showingAddDecision.value

private fun setShowingAddDecision(showingAddDecision: MutableState<Boolean>, value: Boolean) {
    showingAddDecision.value = value
}

private fun showingPlanSpend(showingPlanSpend: MutableState<Boolean>): Boolean = showingPlanSpend.value

private fun setShowingPlanSpend(showingPlanSpend: MutableState<Boolean>, value: Boolean) {
    showingPlanSpend.value = value
}

/**
 * This cell holds a non-null Plan, so it has no cleared state, and the setter only replaces one
 * plan with another.
 */
private fun answeringPlan(answeringPlan: MutableState<Plan>): Plan = answeringPlan.value

private fun setAnsweringPlan(answeringPlan: MutableState<Plan>, plan: Plan) {
    answeringPlan.value = plan
}

private fun showingReport(showingReport: MutableState<Boolean>): Boolean = showingReport.value

private fun setShowingReport(showingReport: MutableState<Boolean>, value: Boolean) {
    showingReport.value = value
}

private fun showingFeatureRequest(showingFeatureRequest: MutableState<Boolean>): Boolean = showingFeatureRequest.value

private fun setShowingFeatureRequest(showingFeatureRequest: MutableState<Boolean>, value: Boolean) {
    showingFeatureRequest.value = value
}

private fun showingMilestones(showingMilestones: MutableState<Boolean>): Boolean = showingMilestones.value

private fun setShowingMilestones(showingMilestones: MutableState<Boolean>, value: Boolean) {
    showingMilestones.value = value
}

private fun showingWhatsNew(showingWhatsNew: MutableState<Boolean>): Boolean = showingWhatsNew.value

private fun setShowingWhatsNew(showingWhatsNew: MutableState<Boolean>, value: Boolean) {
    showingWhatsNew.value = value
}

private fun showingRecurring(showingRecurring: MutableState<Boolean>): Boolean = showingRecurring.value

private fun setShowingRecurring(showingRecurring: MutableState<Boolean>, value: Boolean) {
    showingRecurring.value = value
}

private fun showingWalkthrough(showingWalkthrough: MutableState<Boolean>): Boolean = showingWalkthrough.value

private fun setShowingWalkthrough(showingWalkthrough: MutableState<Boolean>, value: Boolean) {
    showingWalkthrough.value = value
}

private fun showingWelcomeGuide(showingWelcomeGuide: MutableState<Boolean>): Boolean = showingWelcomeGuide.value

private fun setShowingWelcomeGuide(showingWelcomeGuide: MutableState<Boolean>, value: Boolean) {
    showingWelcomeGuide.value = value
}

private fun unlockFromWalkthrough(unlockFromWalkthrough: MutableState<Boolean>): Boolean = unlockFromWalkthrough.value

private fun setUnlockFromWalkthrough(unlockFromWalkthrough: MutableState<Boolean>, value: Boolean) {
    unlockFromWalkthrough.value = value
}

/**
 * The cell is nullable and the setter stores the argument as given, so passing null empties it.
 */
private fun whatsNewPopup(whatsNewPopup: MutableState<WhatsNewRelease?>): WhatsNewRelease? = whatsNewPopup.value

private fun setWhatsNewPopup(whatsNewPopup: MutableState<WhatsNewRelease?>, release: WhatsNewRelease?) {
    whatsNewPopup.value = release
}

/**
 * This follows the same nullable pattern as the popup cell, holding either a Crash or null.
 */
private fun askingAboutCrash(askingAboutCrash: MutableState<Crash?>): Crash? = askingAboutCrash.value

private fun setAskingAboutCrash(askingAboutCrash: MutableState<Crash?>, crash: Crash?) {
    askingAboutCrash.value = crash
}

/**
 * This cell holds the whole UpdateCheckResult, but the prompt composables below accept only the
 * UpdateAvailable case, so callers have to narrow the result first.
 */
private fun updateState(updateState: MutableState<UpdateCheckResult>): UpdateCheckResult = updateState.value

private fun setUpdateState(updateState: MutableState<UpdateCheckResult>, result: UpdateCheckResult) {
    updateState.value = result
}

private fun installStatus(installStatus: MutableState<String?>): String? = installStatus.value

private fun setInstallStatus(installStatus: MutableState<String?>, status: String?) {
    installStatus.value = status
}

/** The update version whose prompt the user dismissed. */
private fun updatePromptDismissedFor(updatePromptDismissedFor: MutableState<String?>): String? =
    updatePromptDismissedFor.value

/**
 * Passing null stores null, which clears the remembered version.
 */
private fun setUpdatePromptDismissedFor(updatePromptDismissedFor: MutableState<String?>, version: String?) {
    updatePromptDismissedFor.value = version
}

@Composable
private fun installUpdateButton(
    updateAvailable: UpdateCheckResult.UpdateAvailable,
    startInstall: (UpdateCheckResult.UpdateAvailable) -> Unit,
    updatePromptDismissedFor: MutableState<String?>,
) {
    // The click handler passes updateAvailable, startInstall and the dismissed-version cell
    // unchanged to installUpdateAction, and this button writes no state itself.
    Button(
        onClick = {
            installUpdateAction(updateAvailable, startInstall, updatePromptDismissedFor)
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = Theme.accent,
            contentColor = Theme.onAccent,
        ),
    ) {
        Text(stringResource(Res.string.update_prompt_install))
    }
}

@Composable
private fun laterUpdateButton(
    updateAvailable: UpdateCheckResult.UpdateAvailable,
    updatePromptDismissedFor: MutableState<String?>,
) {
    // On click this forwards updateAvailable and the dismissed-version cell to laterUpdateAction,
    // and it never calls startInstall.
    TextButton(
        onClick = {
            laterUpdateAction(updateAvailable, updatePromptDismissedFor)
        },
    ) {
        Text(stringResource(Res.string.update_prompt_later))
    }
}

@Composable
private fun updatePromptTitle(updateAvailable: UpdateCheckResult.UpdateAvailable) {
    // The string resource is formatted with updateAvailable.version as its argument, so a version
    // of "2.4.1" fills the placeholder in update_prompt_title.
    Text(stringResource(Res.string.update_prompt_title, updateAvailable.version))
}

@Composable
private fun reviewButton(onClose: () -> Unit) {
    // onClose runs first, so the prompt closes even if opening the browser fails afterwards.
    Button(
        onClick = {
            onClose()
            runCatching { Desktop.getDesktop().browse(URI(WebsiteLink.review())) }
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = Theme.accent,
            contentColor = Theme.onAccent,
        ),
    ) {
        Text(stringResource(Res.string.review_prompt_leave_review))
    }
}
