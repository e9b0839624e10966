/*
 * Draws one selectable plan card for the upgrade screen, with an optional badge that straddles the
 * card's top border. The badge reports only half its height to the layout, so its lower half
 * overlaps the card below it. Its full height is stored in pillHeight. That value comes back as
 * pillHalf and becomes extra top padding, so the card's text clears the overlap. The caller's `on`
 * flag controls the border emphasis, and each click is tracked before it is passed to onClick.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.trackedClickable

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
    // One shape is shared by clip, background and border so that the fill, the click area and the
    // outline all follow the same corners.
    val shape = RoundedCornerShape(14.dp)
    // Measured height of the pill, used to push the card body below it.
    var pillHeight by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Integer halving rounds down: a 21px pill gives 10px, which is 5dp at density 2. In the first
    // frame pillHeight is still 0, so the body uses only 5dp of top padding until onSizeChanged
    // reports a height.
    val pillHalf = with(density) { (pillHeight / 2).toDp() }
    // Large typography only on big cards while the font scale stays below 1.35.
    val roomy = if (big) LocalDensity.current.fontScale < 1.35f else false
    // For example, a big card at fontScale 1.2 gets a 24sp price on a 28sp line. At 1.4, or on any
    // small card, it falls back to 18sp on 22sp.
    val priceSize = (if (roomy) 24 else 18).sp
    val priceLine = (if (roomy) 28 else 22).sp
    val nameSize = (if (roomy) 15 else 13).sp
    val perSize = (if (roomy) 13 else 11).sp

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Cards without a pill can reserve an invisible one so their tops line up.
        val label = plan.pill ?: if (reservePill) "\u00a0" else null
        // With no pill and no reservation, no Text is emitted. pillHeight then stays 0 and the
        // body gets no extra top offset.
        if (label != null) {
            Text(
                label,
                Modifier
                    .zIndex(1f)
                    // Reports half its height so the pill straddles the card's top border.
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        // A 20px-tall pill reports 10px but is still placed at full size, so it
                        // overflows into the card below. zIndex(1f) draws it over that card's
                        // border.
                        layout(placeable.width, placeable.height / 2) {
                            placeable.place(0, 0)
                        }
                    }
                    // Only a real pill gets its rounded fill and accent border.
                    .then(
                        if (plan.pill != null) {
                            // Clipping before background rounds the fill, and the border is drawn
                            // on the same 50% shape so the outline matches the fill.
                            Modifier
                                .clip(RoundedCornerShape(50))
                                .background(if (filledPill) Theme.accent else Theme.background)
                                .border(BorderStroke(1.5.dp, Theme.accent), RoundedCornerShape(50))
                        } else {
                            // The reserved non-breaking space is measured like real text, so it
                            // takes up pill height while drawing nothing visible.
                            Modifier
                        },
                    )
                    .padding(horizontal = 10.dp, vertical = 2.dp)
                    .onSizeChanged { pillHeight = it.height },
                fontSize = 12.sp,
                color = if (filledPill) Theme.onAccent else Theme.accent,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
        // weight(1f) applies in the outer Column's scope, so it only stretches the card if the
        // caller's modifier gives that column a bounded height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // Big cards keep their natural height; the others share the remaining space.
                .then(if (big) Modifier else Modifier.weight(1f))
                .clip(shape)
                .background(Theme.surface, shape)
                .border(
                    BorderStroke(
                        if (on) 3.dp else 1.dp,
                        if (on) Theme.accent else Theme.inkSoft.copy(alpha = 0.45f),
                    ),
                    shape,
                )
                .trackedClickable("upgrade", "choose_plan", plan.option.name.lowercase(), role = Role.RadioButton, onClick = onClick)
                .padding(start = 6.dp, top = pillHalf + 5.dp, end = 6.dp, bottom = 6.dp)
                .heightIn(min = if (big) 52.dp else 44.dp),
            verticalArrangement = if (big) Arrangement.Center else Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                plan.name,
                fontSize = nameSize,
                color = Theme.ink,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp,
            )
            // The price line height grows with the price size, which keeps the large price from
            // clipping against the name above it.
            Text(plan.price, fontSize = priceSize, color = Theme.ink, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, lineHeight = priceLine)
            // Without a per-month line, big cards stay centred by Arrangement.Center and small
            // cards simply end after the price.
            if (plan.perMonth != null) {
                Text(
                    plan.perMonth,
                    fontSize = perSize,
                    color = Theme.inkSoft,
                    textAlign = TextAlign.Center,
                    lineHeight = 14.sp,
                )
            }
        }
    }
}
