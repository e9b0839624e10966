package com.telvovia.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.telvovia.desktop.settings.ProblemReportForm
import com.telvovia.desktop.settings.WhatsNewScreen
import com.telvovia.desktop.support.LanguagePreference
import com.telvovia.desktop.support.WhatsNew
import com.telvovia.wire.ProblemReport

/** The crash the problem-report form asks about. */
private fun askingAboutCrashValue(askingAboutCrash: MutableState<Crash>): Crash =
    askingAboutCrash.value

/** The What's New content, drawn from [WhatsNew] in the user's effective language. */
@Composable
private fun whatsNewContent(currentLanguage: LanguagePreference, close: () -> Unit) {
    WhatsNewScreen(WhatsNew.releases(currentLanguage.effectiveTag()), close)
}

/** Opens the report builder pre-filled with the crash being asked about. */
@Composable
private fun crashReportForm(close: () -> Unit, askingAboutCrash: MutableState<Crash>) {
    // Reading the state's value during composition makes the form recompose when a different crash
    // is asked about.
    ProblemReportForm(askingAboutCrashValue(askingAboutCrash), close)
}

/** A feature request — the same builder, opened from nothing and fixed to the
 *  feature type. */
@Composable
private fun featureRequestForm(close: () -> Unit) {
    // No crash is passed, so the form opens empty; the explicit FEATURE kind is what sets it apart
    // from the crash form above.
    ProblemReportForm(null, close, ProblemReport.Kind.FEATURE)
}

/** Sets whether the lapse notice is shown. */
private fun setLapseNoticeShown(showLapseNotice: MutableState<Boolean>, value: Boolean) {
    showLapseNotice.value = value
}

/** The dismiss button; hides the lapse notice. */
@Composable
private fun lapseNoticeButton(showLapseNotice: MutableState<Boolean>) {
    // Dismissing only clears the flag; nothing here sets it back to true.
    TextButton(onClick = { setLapseNoticeShown(showLapseNotice, false) }) {
        // Line height is derived from the body font size and the shared ratio, so it follows
        // changes to either token.
        Text(
            Strings.LapseNoticeDismiss,
            color = Tokens.colorScheme.Tertiary,
            fontFamily = Tokens.fontFamily,
            style = Tokens.bodyMedium,
            fontSize = Tokens.FontSize.Body,
            lineHeight = Tokens.FontSize.Body * Tokens.BodyLineHeightRatio,
            fontWeight = FontWeight.Medium,
        )
    }
}
