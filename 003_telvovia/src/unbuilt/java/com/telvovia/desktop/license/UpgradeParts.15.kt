/*
 * Draws the plan-picking part of the upgrade screen: the plan cards, then a footer with an
 * optional message, a buy button and a terms line. When prices are present, plans(...) builds the
 * annual plan, the smaller plans and the chosen plan once, and that one result drives every card's
 * selected state and the footer. Tapping a card only calls c.onSelect with that card's option;
 * this function keeps no selection state of its own. In a parent column, unweighted children are
 * measured first, so the footer always gets its full height and the weighted plans block is
 * limited to what is left.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.contentMaxWidth
import com.telvovia.domain.UpgradeOffer

// Pinned layout: the plan cards scroll unless the space is inline; the message, buy button and
// terms line below them stay fixed.

@Composable
private fun ColumnScope.PinnedPlansContent(
    prices: OfferPrices?,
    c: OfferContext,
    rows: UpgradeOffer.Rows,
    save25: Boolean,
    space: UpgradeSpace,
    stacked: Boolean,
) {
    // With no prices there are no plans to build, so PricesMissing replaces everything, and the
    // early return also skips the footer, so no buy button or terms line appears.
    if (prices == null) {
        PricesMissing(c)
        return
    }
    // p.chosen is the single source for which card shows as on and which option BuyButton and
    // TermsLine act on, so they can never disagree.
    val p = plans(c, prices, rows, save25)
    // The outer column takes the remaining height and scrolls the plans when not inline; the inner
    // column caps the width of the plans block and pads it.
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (space.inline) Modifier else Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = contentMaxWidth)
                .fillMaxWidth()
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 2.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Annual plan card on its own row, above the smaller plan cards.
            PlanCard(
                plan = p.annual,
                filledPill = true,
                big = true,
                reservePill = false,
                on = p.chosen.option == p.annual.option,
                modifier = Modifier.fillMaxWidth(),
            ) { c.onSelect(p.annual.option) }

            // Smaller plans: stacked full width, or side by side in one row.
            if (stacked) {
                // Stacked cards each get a full row, so all are drawn big and none reserves pill
                // space.
                p.small.forEach { plan ->
                    PlanCard(
                        plan = plan,
                        filledPill = false,
                        big = true,
                        reservePill = false,
                        on = p.chosen.option == plan.option,
                        modifier = Modifier.fillMaxWidth(),
                    ) { c.onSelect(plan.option) }
                }
            } else if (p.small.isNotEmpty()) {
                // The else-if test means no Row is added at all when there are no smaller plans.
                Row(
                    // fillMaxHeight() stretches each card to this row's height; IntrinsicSize.Max makes
                    // that the tallest card's height, so the cards are equal.
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The flag is shared by every card in the row: if even one small plan has a
                    // pill, all get reservePill = true. For example, with two small plans where
                    // only one has a pill, both get true, and with neither, both get false.
                    val reservePill = p.small.any { it.pill != null }
                    p.small.forEach { plan ->
                        PlanCard(
                            plan = plan,
                            filledPill = false,
                            big = false,
                            reservePill = reservePill,
                            on = p.chosen.option == plan.option,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        ) { c.onSelect(plan.option) }
                    }
                }
            }
        }
    }

    // Footer: message + CTA + terms stay pinned regardless of scrolling.
    Column(
        modifier = Modifier
            .widthIn(max = contentMaxWidth)
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null message adds nothing, so the buy button moves up to sit directly under the plans.
        c.message?.let {
            Text(
                it,
                modifier = Modifier.fillMaxWidth(),
                color = Theme.inkSoft,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )
        }
        // save25 goes to the buy button here just as it went into plans(...) above, so the prices
        // on the cards and the purchase both use the same discount choice.
        BuyButton(c, p.chosen.option, save25)
        TermsLine(
            p.chosen.option,
            true,
            c.onAction,
            space.openLegal,
        )
    }
}
