/*
 * Sizes and draws the wide desktop layout: a navigation rail on the left and a content area that
 * may show two panes side by side. paneWidthDp rebuilds the rail width that SideNav renders (188
 * at font scale 1, capped at a third of the window) and works out the right pane's width, and
 * inlinePaneBreakpointForText uses it to find the window width at which two panes fit at the
 * current text size. SideNav passes tab and settings clicks back through its callbacks and draws
 * each entry with SideNavItem, and TwoPaneRow splits its width into two equal columns.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.tab_goals
import com.telvovia.desktop.generated.resources.tab_history
import com.telvovia.desktop.generated.resources.tab_settings
import com.telvovia.desktop.generated.resources.tab_this_week
import com.telvovia.desktop.generated.resources.welcome_icon
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import kotlin.math.max
import kotlin.math.min

// Window width from which the wide shell layout applies.
val wideShellBreakpoint: Dp = 820.dp

// Window width from which two panes are shown side by side at font scale 1;
// see [inlinePaneBreakpointForText] for the text-aware value.
val inlinePaneBreakpoint: Dp = 1000.dp

// Minimum widths (dp) of the left pane ([PaneLeftMin]) and of the right pane
// ([PaneMin]) in a two-pane row.
private const val PaneLeftMin = 400f
private const val PaneMin = 340f

/**
 * Width (dp) of the right pane of a two-pane row on a [windowDp]-wide window at
 * font [scale]. The rail (188 × [scale], capped at a third of the window) is
 * subtracted; the left pane takes half of the rest but at least [PaneLeftMin],
 * capped so that 300 are left over; the 16dp gap between the panes goes too.
 */
fun paneWidthDp(windowDp: Float, scale: Float): Float {
    // Scaling by the font scale keeps this in step with the 188sp rail that SideNav draws; the
    // third-of-window cap keeps large text from eating the window.
    val sidebar = min(188f * scale, windowDp / 3f)
    val area = windowDp - sidebar
    // The outer max keeps the cap from falling below PaneLeftMin, so left is never under 400.
    // Example at window 1000, scale 1: sidebar 188, area 812, left = max(400, 406) = 406, capped
    // at max(512, 400) = 512, so it stays 406.
    val left = max(PaneLeftMin, area / 2f).coerceAtMost(max(area - 300f, PaneLeftMin))
    // Continuing the example: 812 − 406 − 16 = 390. The result is not clamped; callers compare it
    // with PaneMin.
    return area - left - 16f
}

/**
 * Text-aware [inlinePaneBreakpoint]: the first window width, going up from
 * [inlinePaneBreakpoint] in 10dp steps (at most 3000dp), whose right pane
 * reaches [PaneMin] at the current font scale.
 */
@Composable
fun inlinePaneBreakpointForText(): Dp {
    // Reading the font scale here makes the breakpoint follow the user's text size setting.
    val scale = LocalDensity.current.fontScale
    var w = inlinePaneBreakpoint.value
    // The scan moves in 10dp steps and stops at 3000 even if the pane never reaches PaneMin.
    // Example at scale 2: at 1130 the area is 1130 − 376 = 754, left is 400, and the pane is 338.
    // At 1140 it is 348, so the breakpoint is 1140dp. At scale 1 the start value of 1000 already
    // gives 390.
    while (paneWidthDp(w, scale) < PaneMin && w < 3000f) w += 10f
    return w.dp
}

// Maximum content width on the wide shell; see [wideContentWidth].
val wideContentMax: Dp = 1240.dp

/**
 * True on the wide shell only.
 */
val LocalWideShell = compositionLocalOf { false }

/**
 * Scale of a layout drawn at a fixed design size (the first run, the sync page's devices picture):
 * sizes are multiplied by it; 1 is the design size.
 */
val LocalWideUnit = compositionLocalOf { 1f }

/**
 * Centers the content horizontally and caps its width at [wideContentMax].
 */
fun Modifier.wideContentWidth(): Modifier =
    this.wrapContentWidth(Alignment.CenterHorizontally).widthIn(max = wideContentMax).fillMaxWidth()

/**
 * Width of the page gutter on each side of a [wideContentMax]-wide content row
 * in an [available]-wide area (never negative), plus the fixed [gutter].
 */
fun wideGutter(available: Dp, gutter: Dp): Dp =
    ((available - wideContentMax) / 2).coerceAtLeast(0.dp) + gutter

/**
 * Left navigation rail for the wide shell: the app icon on top, three top-level
 * tabs, and settings pinned at the bottom below a hairline. The active item gets
 * a sage highlight and the accent tint.
 *
 * The width follows the text size (188sp) but is capped at a third of the window.
 */
@Composable
fun SideNav(
    selectedTab: Int,
    settingsSelected: Boolean,
    windowWidth: Dp,
    onSelect: (Int) -> Unit,
    onSettings: () -> Unit,
) {
    // The sp-to-dp conversion applies the font scale, so the rail grows with the text but never
    // takes more than a third of the window.
    val width = minOf(
        with(LocalDensity.current) { 188.sp.toDp() },
        windowWidth / 3,
    )
    // The rail uses a 55% sage background, so the selected item's full sage highlight still stands
    // out from it.
    Column(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .background(Theme.sage.copy(alpha = 0.55f))
            .padding(horizontal = 12.dp, vertical = 14.dp),
    ) {
        // App icon, sized with the text and centered at the top.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            val iconSize = with(LocalDensity.current) { 56.sp.toDp() }
            Image(
                painter = painterResource(Res.drawable.welcome_icon),
                contentDescription = null,
                modifier = Modifier
                    .size(iconSize)
                    // Corner radius at 22% of the icon size.
                    .clip(RoundedCornerShape(iconSize * 0.22f)),
            )
        }
        // The tabs scroll when they don't fit; settings stays pinned below.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Tab indices 0, 1 and 2 go to onSelect. A tab shows as selected only while settings
            // is not, so only one entry is highlighted at a time. The button string is the id
            // passed to trackedClickable.
            SideNavItem(
                label = stringResource(Res.string.tab_goals),
                button = "open_goals",
                selected = selectedTab == 0 && !settingsSelected,
                onClick = { onSelect(0) },
                icon = goalsIcon,
            )
            SideNavItem(
                label = stringResource(Res.string.tab_this_week),
                button = "open_home",
                selected = selectedTab == 1 && !settingsSelected,
                onClick = { onSelect(1) },
                icon = homeIcon,
            )
            SideNavItem(
                label = stringResource(Res.string.tab_history),
                button = "open_history",
                selected = selectedTab == 2 && !settingsSelected,
                onClick = { onSelect(2) },
                icon = historyIcon,
            )
        }
        // A 1dp hairline divider separates the scrolling tabs from the pinned settings entry.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 8.dp)
                .height(1.dp)
                .background(Theme.hairline),
        )
        // Settings reports its own flag and calls onSettings instead of onSelect, so it never
        // changes selectedTab.
        SideNavItem(
            label = stringResource(Res.string.tab_settings),
            button = "open_settings",
            selected = settingsSelected,
            onClick = onSettings,
            icon = settingsIcon,
        )
    }
}

/**
 * One rail entry, a rounded row holding an icon slot and a label. The selection flag sets the
 * highlight, the tint given to both icon and text, and the weight of the label.
 */
@Composable
private fun SideNavItem(
    label: String,
    button: String,
    selected: Boolean,
    onClick: () -> Unit,
    icon: @Composable (Color) -> Unit,
) {
    val tint = if (selected) Theme.accent else Theme.ink
    val background = if (selected) Theme.sage else Color.Transparent
    val fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal

    // Order matters here. clip comes before background, so the highlight has rounded corners.
    // Padding comes after trackedClickable, so the padded area is part of the click target.
    // heightIn keeps every row at least 48dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .trackedClickable("tab_bar", button, role = Role.Tab, onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A fixed-width slot lines the labels up across entries whatever width each icon draws at.
        Box(
            modifier = Modifier.defaultMinWidthForIcon(),
            contentAlignment = Alignment.Center,
        ) { icon(tint) }
        // weight(1f) gives the label all the width the icon slot and spacing leave, so long labels
        // wrap inside the row.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = tint,
            fontSize = 16.sp,
            fontWeight = fontWeight,
        )
    }
}

// The rail's icons; each draws in the tint its entry passes in (accent when selected, else ink).
private fun railIcon(image: ImageVector): @Composable (Color) -> Unit = { tint -> Icon(image, null, tint = tint) }
private val goalsIcon = railIcon(Icons.Filled.Savings)
private val homeIcon = railIcon(Icons.Filled.Home)
private val historyIcon = railIcon(Icons.Filled.History)
private val settingsIcon = railIcon(Icons.Filled.Settings)

// Icon slot width, scaled with the text size (24sp).
@Composable
private fun Modifier.defaultMinWidthForIcon(): Modifier {
    // 24sp becomes dp through the font scale, so the slot widens with larger text.
    val iconWidth = with(LocalDensity.current) { 24.sp.toDp() }
    return width(iconWidth)
}

/**
 * Two equal-width panes side by side, 20dp apart, each a column with 16dp
 * spacing between its children.
 */
@Composable
fun TwoPaneRow(
    modifier: Modifier = Modifier,
    left: @Composable ColumnScope.() -> Unit,
    right: @Composable ColumnScope.() -> Unit,
) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both columns weigh 1f, so each gets half of what remains after the 20dp gap, whatever
        // their content.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) { left() }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) { right() }
    }
}
