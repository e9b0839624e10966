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

/** The upgrade view's footer control, placed in [PinnedBar]. */
@Composable
fun PinnedButton(text: String, id: String, onClick: () -> Unit) {
    // The button fills the bar's width, and a check glyph leads its text.
    PinnedBar { KtkButton(text, onClick, variant = KtkVariant.PRIMARY, size = KtkSize.LARGE, fullWidth = true, modifier = Modifier.hookId(id, "Paywall/PinnedButton") { HookPin(0, null, Modifier.fillMaxWidth()) }.hookComponent(id, "Paywall/PinnedButton") { HookPin(listOf(KtkSize.REGULAR), null, Modifier.fillMaxWidth()) }, leading = { KtkGlyph(KtkGlyph.Check, size = 18.dp) }) }
}
