/*
 * Composables for first-run screens: one reports a single install-link impression per composition,
 * and the other turns a text template into styled text with the app name in the accent color.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.telvovia.desktop.Theme

// Records once per composition that the install link was shown from the given source.
@Composable
fun InstallLinkShownEffect(source: String) {
    // The Unit key never changes, so recomposition doesn't repeat the report; only re-entering
    // composition does.
    LaunchedEffect(Unit) {
        InstallLinkStats.shown(source)
    }
}

// Replaces the "%1$s" placeholder in the template with the app name drawn in the accent color.
@Composable
fun accentedAppName(
    template: String,
): AnnotatedString {
    val accent = Theme.accent
    // The template must contain the placeholder, and only its first occurrence is replaced.
    val brandIndex = template.indexOf("%1\$s")
    val before = template.substring(0, brandIndex)
    val after = template.substring(brandIndex + "%1\$s".length)
    return buildAnnotatedString {
        append(before)
        withStyle(SpanStyle(color = accent)) { append("Keep the Diff") }
        append(after)
    }
}
