/*
 * Builds the pinned footer and the plan-card data for the upgrade offer view. PinnedBar lays out a
 * full-width column on the theme background, and PinnedButton places one large primary button
 * inside it. The private LocalInPane flag decides whether the bar draws its top rule, and it
 * defaults to false. plans turns prices and row flags into an always-present annual card, optional
 * smaller cards, and the selected card.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.offer_save_20
import com.telvovia.desktop.generated.resources.offer_save_25
import com.telvovia.desktop.generated.resources.premium_badge_pay_once
import com.telvovia.desktop.generated.resources.premium_badge_trial
import com.telvovia.desktop.generated.resources.tapped_card_annual
import com.telvovia.desktop.generated.resources.tapped_card_lifetime
import com.telvovia.desktop.generated.resources.tapped_card_monthly
import com.telvovia.desktop.generated.resources.tapped_per_month
import com.telvovia.domain.UpgradeOffer
import org.jetbrains.compose.resources.stringResource

/**
 * Defaults to false, so the hairline is drawn unless an enclosing composition provides true.
 */
private val LocalInPane: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * A view's pinned bottom bar. Outside a pane it draws a hairline above [content]; inside a pane the rule is dropped.
 * Place [PinnedButton] (or any footer control) in [content].
 */
@Composable
fun PinnedBar(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .fillMaxWidth()
            .background(Theme.background),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Reads the flag at composition time, so the rule follows whichever value the nearest
        // provider sets.
        if (!LocalInPane.current) {
            // Muted-ink hairline separating the pinned bar from the content above it.
            Spacer(Modifier.fillMaxWidth().height(1.dp).background(Theme.inkSoft.copy(alpha = 0.35f)))
        }
        // Content is placed below the optional rule and centered horizontally by the column.
        content()
    }
}

/** The upgrade view's footer control, placed in [PinnedBar]. */
@Composable
fun PinnedButton(text: String, id: String, onClick: () -> Unit) {
    // The button fills the bar's width, and a check glyph leads its text.
    PinnedBar { KtkButton(text, onClick, variant = KtkVariant.PRIMARY, size = KtkSize.LARGE, fullWidth = true, modifier = Modifier.hookId(id, "Paywall/PinnedButton") { HookPin(0, null, Modifier.fillMaxWidth()) }.hookComponent(id, "Paywall/PinnedButton") { HookPin(listOf(KtkSize.REGULAR), null, Modifier.fillMaxWidth()) }, leading = { KtkGlyph(KtkGlyph.Check, size = 18.dp) }) }
}

/**
 * A composable because stringResource reads the current composition; true selects the 25% label,
 * false the 20% label.
 */
@Composable
fun saveLabel(save25: Boolean): String =
    stringResource(if (save25) Res.string.offer_save_25 else Res.string.offer_save_20)

// Builds the annual card, the optional trial/lifetime/monthly cards and the currently selected one (annual if none matches).
@Composable
private fun plans(c: OfferContext, prices: OfferPrices, rows: UpgradeOffer.Rows, save25: Boolean): Plans {
    // With save25, the annual card shows firstYear when it is non-null and payNow otherwise;
    // without save25 it always shows payNow.
    val annualPrice = if (save25) (prices.firstYear ?: prices.payNow) else prices.payNow
    // The per-month line is derived from the same price the card displays, so the two figures stay
    // consistent.
    val annual = PlanData(OfferOption.PAY_NOW, stringResource(Res.string.tapped_card_annual), saveLabel(save25), prices.money(annualPrice), stringResource(Res.string.tapped_per_month, prices.perMonth(annualPrice)))
    val small = buildList {
        // The trial card reuses the annual title and is marked by the trial badge.
        if (rows.cardTrial) add(PlanData(OfferOption.TRIAL, stringResource(Res.string.tapped_card_annual), stringResource(Res.string.premium_badge_trial), prices.money(prices.trial), stringResource(Res.string.tapped_per_month, prices.perMonth(prices.trial))))
        // Lifetime and monthly cards pass null for the per-month line.
        if (rows.lifetime) add(PlanData(OfferOption.LIFETIME, stringResource(Res.string.tapped_card_lifetime), stringResource(Res.string.premium_badge_pay_once), prices.money(prices.lifetime), null))
        if (rows.monthly) add(PlanData(OfferOption.MONTHLY, stringResource(Res.string.tapped_card_monthly), null, prices.money(prices.monthly), null))
    }
    // Annual comes first, so find matches it before any small card; an unmatched selection falls
    // back to annual.
    val selected = (listOf(annual) + small).find { it.option == c.selected } ?: annual
    return Plans(annual, small, selected)
}
