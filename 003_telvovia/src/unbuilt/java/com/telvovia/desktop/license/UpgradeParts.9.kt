/*
 * Compose pieces for the upgrade offer screen: a buy button, a placeholder for when plan prices
 * are not available, and a plans bar pinned under the scroll area. Each reads its prices, failure
 * flag and callbacks from the shared OfferContext.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.action_try_again
import com.telvovia.desktop.generated.resources.offer_prices_unavailable
import com.telvovia.domain.UpgradeOffer
import org.jetbrains.compose.resources.stringResource

/**
 * The click lambda is remembered per context, option and save flag, so it is rebuilt only when one
 * of them changes. It reports the "buy" action before calling onBuy.
 */
@Composable
internal fun BuyButton(c: OfferContext, option: OfferOption, save25: Boolean) =
    UpgradeButton(
        saveLabel(save25), "buy_plan", option.name.lowercase(),
        remember(c, option, save25) { { c.onAction("buy", option); c.onBuy(option, save25) } },
    )

/**
 * Shown in place of the plans while prices load: a spinner, or, once the price fetch has
 * failed, a notice with a Try again link.
 */
@Composable
fun PricesMissing(c: OfferContext) = Column(
    Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    // While pricesFailed is false the spinner stays up; nothing here times it out.
    if (c.pricesFailed) {
        Text(stringResource(Res.string.offer_prices_unavailable), color = Theme.inkSoft, fontSize = 14.sp,
            textAlign = TextAlign.Center)
        // The notice stays until the context clears pricesFailed after onRetryPrices runs.
        LinkButton(stringResource(Res.string.action_try_again), "retry_prices", c.onRetryPrices)
    } else CircularProgressIndicator(color = Theme.accent)
}

/**
 * The plans bar pinned under the scroll area. Unless [space] is inline, the bar's height is
 * capped at the space's max height.
 */
@Composable
internal fun PinnedPlans(
    c: OfferContext, rows: UpgradeOffer.Rows, space: UpgradeSpace, save25: Boolean, otherWays: Boolean = false,
) {
    // Density supplies fontScale. For example, a 300dp row gives (300 − 16) / 3 ≈ 94.7dp, under
    // 96dp, so the plans stack. A 320dp row gives ≈ 101.3dp, so the plans stay side by side at
    // scale 1.0 but stack at scale 1.1, where the limit is 105.6dp.
    val density = LocalDensity.current
    // Stack the plans once a third of the row is narrower than 96dp scaled by the font scale.
    val stacked = (space.rowWidth - 16.dp) / 3 < 96.dp * density.fontScale
    val prices = c.prices
    // An inline space gets no height cap, so the bar grows to fit its content.
    PinnedBar(modifier = if (space.inline) Modifier else Modifier.heightIn(max = space.maxHeight)) {
        pinnedPlansContent(prices, c, rows, save25, space, stacked, this)
    }
}
