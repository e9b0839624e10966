/*
 * Compose UI that presents subscription plans in three ways: a bordered card with pill badges
 * straddling its top edge, a receipt-style line with stamps above the content and notes below it,
 * and a two-pane comparison of the plans. ClassicPlusPanel turns the caller's set-up feature
 * labels into a set of PanelItem values. Each PanelRow in both panes reads that set to decide
 * whether to highlight or strike its feature. Both the card and the panel switch from side-by-side
 * to stacked layout once the font scale exceeds 1.3.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.plan_and
import com.telvovia.desktop.generated.resources.plan_classic_goal
import com.telvovia.desktop.generated.resources.plan_classic_log
import com.telvovia.desktop.generated.resources.plan_classic_total
import com.telvovia.desktop.generated.resources.plan_classic_widget
import com.telvovia.desktop.generated.resources.plan_keep_going
import com.telvovia.desktop.generated.resources.plan_name_classic
import com.telvovia.desktop.generated.resources.plan_name_plus
import com.telvovia.desktop.generated.resources.plan_plus_all_classic
import com.telvovia.desktop.generated.resources.plan_plus_app_lock
import com.telvovia.desktop.generated.resources.plan_plus_goals
import com.telvovia.desktop.generated.resources.plan_plus_sync
import com.telvovia.desktop.generated.resources.plan_plus_widgets
import com.telvovia.desktop.generated.resources.plan_watch_app
import com.telvovia.desktop.generated.resources.plan_your_lower
import com.telvovia.desktop.support.DottedRule
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.receiptSoft

import org.jetbrains.compose.resources.stringResource

/**
 * Badges hang half above the card's top border, so the card reserves vertical room for them. At
 * font scale 1, pillHeight = 12·1·1.35+8 = 24.2 dp and one row of pills gives topPadding = 12.1+10
 * = 22.1 dp. At scale 1.5 with three stacked pills, pillHeight = 32.3 dp and topPadding =
 * 16.15+10+36.3·2 = 98.75 dp.
 */
@Composable
fun PlanCard(
    pills: List<PlanPill> = emptyList(),
    heavy: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val corner = RoundedCornerShape(12.dp)
    // Clamping at 1 keeps a reduced font scale from shrinking the pill estimate below its default
    // size.
    val scale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // This estimates one 12 sp text line at 1.35× line height, plus the pill's 4 dp top and bottom
    // padding (8 dp).
    val pillHeight = (12f * scale * 1.35f + 8f).dp
    // At large font scales several pills are stacked instead of laid out in a row.
    val accessibility = scale > 1.3f && pills.size > 1
    val rows = if (accessibility) pills.size else 1
    // The outer padding makes room above the card for the upper half of the badges, which are
    // shifted up by the same amount.
    val pillReach = if (pills.isEmpty()) 0.dp else pillHeight / 2
    // Each stacked pill after the first hangs fully inside the card, so every extra row adds one
    // pill height plus the 4 dp gap.
    val topPadding = if (pills.isEmpty()) 14.dp else pillHeight / 2 + 10.dp + (pillHeight + 4.dp) * (rows - 1)

    Box(Modifier.fillMaxWidth().padding(top = pillReach)) {
        val lift = Modifier
            .fillMaxWidth()
            .clip(corner)
            .background(Color.White)
            .border(BorderStroke(if (heavy) 2.dp else 1.dp, if (heavy) Theme.accent else PlanStyle.hairline), corner)
        // clickable comes after clip, so the click indication stays inside the rounded corners.
        val touch = if (onClick != null) lift.clickable(onClick = onClick) else lift
        // Padding is applied after the border and click modifiers, so it insets the content
        // without shrinking the touch area.
        Column(
            modifier = touch.padding(start = 12.dp, top = topPadding, end = 12.dp, bottom = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
        if (pills.isNotEmpty()) {
            // The badge list is defined once so the same content can be placed in either a Column
            // or a Row below.
            val badges: @Composable () -> Unit = {
                pills.forEach { badge ->
                    Text(
                        badge.text,
                        modifier = Modifier
                            .background(badge.fill, CircleShape)
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = badge.color,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // The anchor sits at the top of the padded area; offsetting up by half a pill puts the
            // first pill's centre on the card's top border.
            val anchored = Modifier
                .align(Alignment.TopStart)
                .padding(start = 14.dp)
                .offset(y = -(pillHeight / 2))
            if (accessibility) {
                Column(anchored, verticalArrangement = Arrangement.spacedBy(4.dp)) { badges() }
            } else {
                Row(anchored, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { badges() }
            }
        }
    }
}

/** A plan on the receipt -- no box, just a rule and the facts. */
@Composable
fun PlanLine(
    pills: List<PlanPill> = emptyList(),
    ruleAbove: Boolean,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The rule is emitted into the caller's layout ahead of the Column, so it stays outside the
    // clickable area.
    if (ruleAbove) DottedRule()
    // Each line stays at least 48 dp tall, however little content it has.
    val base = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp)
    Column(
        modifier = (if (onClick != null) base.clickable(onClick = onClick) else base)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Pills are split by fill colour: non-gold pills become tilted green stamps above the
        // content, and gold pills become plain notes below it. The pill's own fill and text colour
        // are not used here.
        pills.filter { it.fill != PlanStyle.gold }.forEach { pill ->
            val stroke = BorderStroke(1.5.dp, receiptGreen)
            // rotate changes only drawing, not layout, so the bottom padding still spaces the
            // stamp as if it were upright.
            Text(
                text = pill.text, modifier = Modifier
                    .padding(bottom = 6.dp).rotate(-3f)
                    .border(stroke, RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                color = receiptGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
        }
        content()
        pills.filter { it.fill == PlanStyle.gold }.forEach { note ->
            Text(
                text = note.text, modifier = Modifier.padding(top = 2.dp),
                color = receiptSoft, fontSize = 13.sp, textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * setUp holds labels of features the user has configured, tapped adds one more highlighted item,
 * and lead replaces the generated banner text.
 */
@Composable
fun ClassicPlusPanel(setUp: List<String>, tapped: PanelItem? = null, lead: String? = null) {
    // The app lock is recognised by its localized label; anything else that is set up counts as widgets.
    val appLockLabel = stringResource(Res.string.plan_plus_app_lock)
    // The set merges duplicates, so setUp = [app lock label, "x", "y"] yields {APP_LOCK, WIDGETS}.
    val kept = buildSet {
        for (item in setUp) add(if (item == appLockLabel) PanelItem.APP_LOCK else PanelItem.WIDGETS)
        tapped?.let { add(it) }
    }
    val stacked = LocalDensity.current.fontScale > 1.3f
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        if (lead != null || setUp.isNotEmpty()) {
            // Each label is wrapped in the plan_your_lower string and then joined, for example
            // three labels become "A, B, and C" with the localized "and".
            val slot = joinItems(setUp.map { stringResource(Res.string.plan_your_lower, it) })
            val line = lead ?: stringResource(Res.string.plan_keep_going, slot)
            Text(
                line,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(PlanStyle.goldTint).padding(10.dp),
                color = PlanStyle.goldText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
        val wrapShape = RoundedCornerShape(12.dp)
        // The panes take a Modifier, so the same content can fill the width when stacked or share
        // the row by weight.
        val classicPane: @Composable (Modifier) -> Unit = { sized ->
            Column(
                sized.clip(wrapShape).background(Color.White)
                    .dashedBorder(PlanStyle.hairline, 12.dp).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start,
            ) {
                PanelTitle(stringResource(Res.string.plan_name_classic))
                PanelRow(Icons.Filled.AddCircleOutline, stringResource(Res.string.plan_classic_log))
                PanelRow(Icons.Filled.Functions, stringResource(Res.string.plan_classic_total))
                // Kept rows in this pane pass plus = false, so PanelRow both highlights them and
                // strikes them through.
                PanelRow(Icons.Filled.TrackChanges, stringResource(Res.string.plan_classic_goal), mine = PanelItem.GOALS in kept, plus = false)
                PanelRow(Icons.Filled.Widgets, stringResource(Res.string.plan_classic_widget), mine = PanelItem.WIDGETS in kept, plus = false)
                // The app lock row is dimmed unless it is kept; when kept, the highlight colour
                // takes precedence over dim.
                PanelRow(Icons.Filled.Lock, stringResource(Res.string.plan_plus_app_lock), mine = PanelItem.APP_LOCK in kept, plus = false, dim = true)
                // Sync and watch rows appear in this pane only when their item is kept.
                if (PanelItem.SYNC in kept) PanelRow(Icons.Filled.Sync, stringResource(Res.string.plan_plus_sync), mine = true, plus = false)
                if (PanelItem.WATCH in kept) PanelRow(Icons.Filled.Watch, stringResource(Res.string.plan_watch_app), mine = true, plus = false)
            }
        }
        val plusPane: @Composable (Modifier) -> Unit = { sized ->
            Column(
                sized.clip(wrapShape).background(PlanStyle.plusColumn)
                    .border(BorderStroke(2.5.dp, Theme.accent), wrapShape).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start,
            ) {
                PanelTitle(stringResource(Res.string.plan_name_plus))
                PanelRow(Icons.Filled.Verified, stringResource(Res.string.plan_plus_all_classic))
                PanelRow(Icons.Filled.Sync, stringResource(Res.string.plan_plus_sync), mine = PanelItem.SYNC in kept)
                PanelRow(Icons.Filled.TrackChanges, stringResource(Res.string.plan_plus_goals), mine = PanelItem.GOALS in kept)
                // This row is highlighted when either WIDGETS or WATCH is kept.
                PanelRow(
                    Icons.Filled.Watch, stringResource(Res.string.plan_plus_widgets),
                    mine = PanelItem.WIDGETS in kept || PanelItem.WATCH in kept,
                )
                PanelRow(Icons.Filled.Lock, stringResource(Res.string.plan_plus_app_lock), mine = PanelItem.APP_LOCK in kept)
            }
        }
        if (stacked) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                classicPane(Modifier.fillMaxWidth()); plusPane(Modifier.fillMaxWidth())
            }
        } else {
            // Min intrinsic height keeps both panes the same height.
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
            ) {
                // The equal weights split the width evenly, and fillMaxHeight together with the
                // row's IntrinsicSize.Min makes both panes match the taller one.
                classicPane(Modifier.weight(1f).fillMaxHeight())
                plusPane(Modifier.weight(1f).fillMaxHeight())
            }
        }
    }
}

/**
 * Draws a round-rect outline over the full draw area, behind the content. The 14/10 dash pattern
 * is in pixels, so dash lengths do not scale with density, while the stroke width is 1.5 dp.
 */
private fun Modifier.dashedBorder(color: Color, radius: Dp) = drawBehind {
    val r = radius.toPx()
    drawRoundRect(
        color, cornerRadius = CornerRadius(r, r),
        style = Stroke(
            width = 1.5.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 10f), 0f),
        ),
    )
}

@Composable
private fun PanelTitle(text: String) {
    Text(
        text, modifier = Modifier.fillMaxWidth(), color = PlanStyle.cardInk,
        fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
    )
}

/**
 * Text colour follows a precedence: the highlight colour if mine, otherwise the muted colour if
 * dim, otherwise the normal ink.
 */
@Composable
private fun PanelRow(icon: ImageVector, text: String, mine: Boolean = false, plus: Boolean = true, dim: Boolean = false) {
    // A kept feature that Plus does not include is shown struck out.
    val strike = !plus && mine
    Row(
        modifier = Modifier.fillMaxWidth().let {
            // Only highlighted rows get the gold background and the small inset, so their text
            // sits slightly indented relative to plain rows.
            if (mine) it.clip(RoundedCornerShape(6.dp)).background(PlanStyle.gold.copy(alpha = 0.55f))
                .padding(horizontal = 4.dp, vertical = 2.dp)
            else it
        },
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            icon, null, Modifier.padding(top = 1.dp).width(16.dp).height(16.dp),
            tint = if (mine) PlanStyle.goldText else Theme.accent,
        )
        Text(
            text, modifier = Modifier.padding(start = 6.dp),
            color = if (mine) PlanStyle.goldText else if (dim) PlanStyle.muted else PlanStyle.cardInk,
            fontSize = 13.sp,
            textDecoration = if (strike) TextDecoration.LineThrough else null,
        )
    }
}

/** Joins labels into a readable list: "a", "a and b", "a, b, and c". */
@Composable
private fun joinItems(items: List<String>): String = when (items.size) {
    // For two labels the result is "a <and> b", with no comma; the empty list yields an empty
    // string.
    0 -> ""; 1 -> items[0]; 2 -> "${items[0]} ${stringResource(Res.string.plan_and)} ${items[1]}"
    else -> "${items.dropLast(1).joinToString(", ")}, ${stringResource(Res.string.plan_and)} ${items.last()}"
}
