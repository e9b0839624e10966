/*
 * Draws two parts of the upgrade screen: a selectable plan card and the legal line shown under the
 * options. PlanCard measures its optional pill after layout and feeds that height back into the
 * card as extra top padding, so the pill can overlap the card's edge without covering the text.
 * TermsLine builds one annotated string whose two links each record a button tag, report the tap
 * to the caller and then open a legal URL. Colours and the mono font are read from composition
 * locals.
 */
package com.telvovia.desktop.license

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.telvovia.desktop.support.ButtonTags

/**
 * A plan option card. An optional pill rides the card's top edge, half above it; the
 * selected card fills with the accent.
 */
@Composable
private fun PlanCard(
    plan: PlanData,
    filledPill: Boolean,
    big: Boolean,
    reservePill: Boolean,
    on: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val p = LocalOfferPalette.current
    val shape = RoundedCornerShape(OfferMetrics.radiusSm)
    // A 50 percent corner radius fully rounds the pill's short ends.
    val pillShape = RoundedCornerShape(50)
    val density = LocalDensity.current
    // Fades the card between the accent and the plain fill over 160 ms whenever on changes,
    // instead of switching at once.
    val fill by animateColorAsState(if (on) p.accent else p.cardFill, tween(160))
    // Full measured pill height in pixels, written by onSizeChanged. It stays 0 when no pill is
    // laid out and during the first frame, so the card gets no extra top padding until the size is
    // known.
    var pillHeight by remember { mutableIntStateOf(0) }
    val tag = plan.tag
    Column(modifier) {
        // A reserved pill keeps the same vertical offset as a card that shows a tag, even though
        // its text is empty.
        if (tag != null || reservePill) {
            // The pill takes only half its height in layout, so its lower half overlaps
            // the card's top edge; a reserved pill is laid out but not drawn.
            Text(
                tag.orEmpty(),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .zIndex(1f)
                    .alpha(if (tag != null) 1f else 0f)
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        // Reporting half the height while placing at 0,0 lets the lower half spill
                        // into the card below, and zIndex 1 draws it above the card's fill. For
                        // example, a 20 px pill takes 10 px of layout and covers the card's top 10
                        // px.
                        layout(placeable.width, placeable.height / 2) {
                            placeable.place(0, 0)
                        }
                    }
                    .onSizeChanged { pillHeight = it.height }
                    .background(if (filledPill) p.accent else p.cardFill, pillShape)
                    .border(1.dp, p.accent, pillShape)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = if (filledPill) Color.White else p.accent,
                fontSize = 11.sp,
            )
        }
        // onSizeChanged sits inside the layout modifier, so it sees the pill's full height. The
        // card then adds half of it: for a 20 px pill, 10 px converted to dp on top of the 16 dp
        // padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(fill, shape)
                .clickable(onClick = onClick)
                .padding(16.dp)
                // Keeps the text clear of the pill's lower half.
                .padding(top = with(density) { (pillHeight / 2).toDp() }),
        ) {
            // White on the filled accent card.
            val textColor = if (on) Color.White else p.foreground
            Text(
                plan.title,
                color = textColor,
                fontFamily = LocalMonoFont.current,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
            )
            // Only the price grows on a big card, to 26 sp instead of 20 sp. The title stays at 18
            // sp.
            Text(
                plan.price,
                color = textColor,
                fontFamily = LocalMonoFont.current,
                fontWeight = FontWeight.Bold,
                fontSize = if (big) 26.sp else 20.sp,
            )
        }
    }
}

@Composable
private fun TermsLine(
    option: OfferOption,
    privacy: Boolean,
    onTap: (String, OfferOption?) -> Unit,
    onOpenLegal: (String) -> Unit,
) {
    val p = LocalOfferPalette.current
    val accent = p.accent
    val body = MaterialTheme.typography.bodySmall

    // Each link records its button tag, reports the tap and opens the legal page.
    fun link(url: String, button: String): LinkAnnotation.Clickable =
        LinkAnnotation.Clickable(
            button,
            TextLinkStyles(
                SpanStyle(
                    color = accent,
                    fontWeight = FontWeight.SemiBold,
                    textDecoration = TextDecoration.Underline,
                ),
            ),
        ) {
            // The button string is used as the annotation tag and as the name passed to ButtonTags
            // and onTap. onTap always receives null for the option here.
            ButtonTags.record("upgrade", button)
            onTap(button, null)
            onOpenLegal(url)
        }

    Text(
        buildAnnotatedString {
            // This outer style sets the secondary colour and body size for the plain words. Each
            // link's styles add the accent colour, semibold weight and underline only to the
            // linked words.
            withStyle(SpanStyle(color = p.foregroundSecondary, fontSize = body.fontSize)) {
                append(L10n.tr(L10nKeys.CONTINUE_ALL_PURCHASES_SUBSCRIPTIONS_MADE_APP_OPTIONS_TERMS_THESE_ACCEPT_DEVELOPER))
                append(' ')
                withLink(
                    link(
                        OfferStoreLocale.EULA_URL,
                        "terms-of-use",
                    ),
                ) { append(L10n.tr(L10nKeys.TERMS_USE)) }
                // The spaces around the conjunction are added here between the two linked labels.
                // The sentence then ends with a plain period outside both links.
                append(" ${BrandTerms.AND} ")
                withLink(
                    link(
                        OfferStoreLocale.PRIVACY_URL,
                        "privacy-policy",
                    ),
                ) { append(L10n.tr(L10nKeys.PRIVACY_POLICY)) }
                append(".")
            }
        },
        color = p.foregroundSecondary,
        style = body,
    )
}
