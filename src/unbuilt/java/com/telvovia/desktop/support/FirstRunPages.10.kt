/*
 * Holds private wrappers that forward straight to the first-run page composables, plus small
 * helpers for the install-link step. One helper edits an InstallLinkForm's email, and another
 * reads that form's failed and sent flags to decide which status message to draw. The send button
 * is a main-kind PanelButton whose label, enabled flag and click handler come from the caller.
 * Every size switches on settingsStyle between fixed dp/sp values and the pt/ptSp scale.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_devices_thanks
import com.telvovia.desktop.generated.resources.fr_message_not_sent
import org.jetbrains.compose.resources.stringResource

// This file holds one part of the first-run page helpers.
// Members used here and declared elsewhere in the file:
//   fun AlertsPage(model: FirstRunModel, goalName: String, onTurnOn: () -> Unit)
//   fun WideBell()
//   fun AlertBanner(title: String, body: String, time: String, shown: Boolean)
//   fun InstallLinkShownEffect(source: String)
//   fun DevicesPage(model: FirstRunModel, onSend: () -> Unit)
//   fun DevicesArt(bleed: Dp)
//   fun HeardPage(selected: HeardFrom?, onSelect: (HeardFrom) -> Unit)
//   InstallLinkFields
@Composable
private fun alertsPageContent(model: FirstRunModel, goalName: String, onTurnOn: () -> Unit) {
    AlertsPage(model, goalName, onTurnOn)
}

/**
 * Reading value here, when called from a composable's body, ties that composable to the animation
 * so it recomposes on each new frame value.
 */
private fun wideBellSwing(swing: State<Float>): Float = swing.value

@Composable
private fun wideBellContent() {
    WideBell()
}

private fun alertBannerProgress(progress: State<Float>): Float = progress.value

@Composable
private fun alertBannerContent(title: String, body: String, time: String, shown: Boolean) {
    AlertBanner(title, body, time, shown)
}

@Composable
private fun installLinkShownEffectContent(source: String) {
    InstallLinkShownEffect(source)
}

@Composable
private fun devicesPageButton(
    onSend: () -> Unit,
    label: String,
    enabled: Boolean,
) {
    // The label, enabled flag and onSend callback pass through unchanged, and the 50 pt minimum
    // height keeps the button tall even with a short label.
    PanelButton(
        label,
        "add_devices",
        "send_install_link",
        PanelButtonKind.MAIN,
        enabled,
        false,
        modifier = Modifier.defaultMinSize(minHeight = pt(50f)),
        fontSize = ptSp(17f),
        onClick = onSend,
    )
}

@Composable
private fun devicesPageContent(model: FirstRunModel, onSend: () -> Unit) {
    DevicesPage(model, onSend)
}

private fun installLinkFieldsEmail(
    form: InstallLinkForm,
    email: String,
) {
    // Any edit to the email also clears failed, so the next time installLinkFieldsBox reads the
    // form it stops showing the not-sent message.
    form.email = email
    form.failed = false
}

@Composable
private fun installLinkFieldsBox(settingsStyle: Boolean, form: InstallLinkForm) {
    // The minimum height stays reserved when neither message shows, so the fields around it keep
    // their place as the form moves between idle, sent and failed.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = if (settingsStyle) 44.dp else pt(24f)),
        contentAlignment = Alignment.Center,
    ) {
        // Failure is checked first, so if failed and sent are both true, only the not-sent message
        // appears.
        if (form.failed) {
            Text(
                stringResource(Res.string.fr_message_not_sent),
                color = hintBrown,
                fontSize = if (settingsStyle) 14.sp else ptSp(13f),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        } else if (form.sent) {
            // The thanks text is multi-line, so it sets an explicit line height (19.sp or 17.55
            // pt) to match its 14.sp or 13 pt font.
            Text(
                stringResource(Res.string.fr_devices_thanks),
                color = Theme.inkSoftOnSage,
                fontSize = if (settingsStyle) 14.sp else ptSp(13f),
                textAlign = TextAlign.Center,
                lineHeight = if (settingsStyle) 19.sp else ptSp(17.55f),
            )
        }
    }
}

@Composable
private fun installLinkFieldsContent(
    form: InstallLinkForm,
    onSend: () -> Unit,
    settingsStyle: Boolean,
    statsSource: String,
    statesAboveButton: Boolean,
    belowButton: @Composable () -> Unit,
    onEmailFocus: () -> Unit,
    sendLabel: String?,
    sendButton: @Composable (String, Boolean) -> Unit,
) {
    // All nine arguments are forwarded in the same order and left unchanged.
    InstallLinkFields(
        form,
        onSend,
        settingsStyle,
        statsSource,
        statesAboveButton,
        belowButton,
        onEmailFocus,
        sendLabel,
        sendButton,
    )
}

@Composable
private fun devicesArtContent(bleed: Dp) {
    DevicesArt(bleed)
}

@Composable
private fun heardPageContent(selected: HeardFrom?, onSelect: (HeardFrom) -> Unit) {
    HeardPage(selected, onSelect)
}
