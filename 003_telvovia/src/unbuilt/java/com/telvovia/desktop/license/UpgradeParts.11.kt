/*
 * Builds the small centered legal footer for an upgrade offer. It starts with an optional
 * commitment sentence chosen by the offer option, then a localized sentence with a clickable terms
 * link, plus a privacy link when privacy is true. Both links come from termsLineLink, which
 * receives the accent color, both callbacks and a tag.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.tapped_privacy_policy
import com.telvovia.desktop.generated.resources.tapped_terms_annual
import com.telvovia.desktop.generated.resources.tapped_terms_link
import com.telvovia.desktop.generated.resources.tapped_terms_links
import com.telvovia.desktop.generated.resources.tapped_terms_of_service
import com.telvovia.desktop.generated.resources.tapped_terms_trial

import org.jetbrains.compose.resources.stringResource

@Composable
fun TermsLine(option: OfferOption, privacy: Boolean, onTap: (String, OfferOption) -> Unit, onOpenLegal: (String) -> Unit) {
    val accent = Theme.accent
    val commitmentLine = when (option) {
        OfferOption.PAY_NOW, OfferOption.MONTHLY -> stringResource(Res.string.tapped_terms_annual)
        OfferOption.TRIAL -> stringResource(Res.string.tapped_terms_trial)
        // LIFETIME yields an empty string, so the builder skips the commitment sentence and its
        // trailing space.
        OfferOption.LIFETIME -> ""
    }
    val tosLabel = stringResource(Res.string.tapped_terms_of_service)
    val privacyLabel = stringResource(Res.string.tapped_privacy_policy)
    // The privacy template needs two format arguments; the terms-only template uses just the
    // first.
    val template = if (privacy) Res.string.tapped_terms_links else Res.string.tapped_terms_link
    // Control characters mark where the link labels are spliced into the template.
    val legal = stringResource(template, "\u0001", "\u0002")
    val annotated = buildAnnotatedString {
        if (commitmentLine.isNotEmpty()) { append(commitmentLine); append(" ") }
        // indexOf gives -1 for a missing marker, and substring(0, -1) would throw, so every
        // template must contain the first marker.
        val aAt = legal.indexOf('\u0001')
        val bAt = legal.indexOf('\u0002')
        append(legal.substring(0, aAt))
        withLink(termsLineLink(accent, onTap, onOpenLegal, "https://vendor.example/terms", "terms_of_service")) { append(tosLabel) }
        if (bAt > 0) {
            append(legal.substring(aAt + 1, bAt))
            withLink(termsLineLink(accent, onTap, onOpenLegal, "https://vendor.example/privacy", "privacy_policy")) { append(privacyLabel) }
            append(legal.substring(bAt + 1))
        } else append(legal.substring(aAt + 1))
    }
    Text(
        text = annotated,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
        color = Theme.inkSoft,
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
        lineHeight = 15.sp,
    )
}
