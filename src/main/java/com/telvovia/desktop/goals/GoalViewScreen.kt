/*
 * Shows the detail screen for one goal: the allocated amount against its target, a progress bar,
 * an optional photo, an optional weekly plan and the goal's recent decisions. All figures are
 * worked out once at the top of each composition from the goal and the AppModel's decisions,
 * allocations and calendar, then read by the sections below. The sections sit in a LazyColumn that
 * takes whatever height is left over, and the share and edit buttons sit in a row under it.
 * Navigation and actions go out through the callbacks, and each tappable control is logged under
 * the screen name "goal_view".
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.goal_view_edit
import com.telvovia.desktop.generated.resources.goal_view_percent_of_way
import com.telvovia.desktop.generated.resources.goal_view_recent_empty
import com.telvovia.desktop.generated.resources.goal_view_recent_title
import com.telvovia.desktop.generated.resources.goal_view_share
import com.telvovia.desktop.generated.resources.goal_view_to_go
import com.telvovia.desktop.generated.resources.goal_view_week_of
import com.telvovia.desktop.generated.resources.goal_view_week_target
import com.telvovia.desktop.generated.resources.goals_of_target
import com.telvovia.desktop.generated.resources.settings_back
import com.telvovia.desktop.home.ReceiptRecentRow
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.ReceiptPaper
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.receiptInk
import com.telvovia.desktop.support.receiptSoft
import com.telvovia.desktop.support.readingGutter
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.desktop.support.tracked
import com.telvovia.domain.Goal
import com.telvovia.domain.GoalProgress
import com.telvovia.domain.Money
import java.text.NumberFormat
import java.time.Instant
import org.jetbrains.compose.resources.stringResource

/**
 * The most recent decisions passed to GoalProgress.recentDecisions, so the activity card never
 * lists more than four rows.
 */
private const val RECENT_LIMIT = 4

/**
 * A goal's detail: header, photo, amount, progress, this week's plan and recent activity
 * in a scrolling column, with the share and edit actions pinned below it.
 */
@Composable
fun GoalViewScreen(
    appModel: AppModel,
    goal: Goal,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onEdit: () -> Unit,
    onOpenDiff: (String) -> Unit = {},
) {
    // percent is on a 0–100 scale. Both it and remaining come only from the allocated and target
    // cents, so they stay in step with the amount text below.
    val percent = GoalProgress.percentComplete(goal.allocatedCents, goal.targetCents)
    val remaining = GoalProgress.remainingCents(goal.allocatedCents, goal.targetCents)
    // Converts to the 0–1 fraction that GoalProgressTrack takes, so 45 becomes 0.45f.
    val fraction = (percent / 100f)
    // Picks this goal's decisions from all of the app's decisions by way of the allocations,
    // capped at RECENT_LIMIT, for the activity card.
    val recent = GoalProgress.recentDecisions(goal.id, appModel.decisions, appModel.allocations, RECENT_LIMIT)
    // Loaded once per photo reference; a missing or unreadable file shows no photo.
    val photo = goal.photoRef?.let { key ->
        remember(key) {
            // The file is checked before decoding, and runCatching turns any decode exception into
            // null, so a bad photo hides the hero item instead of crashing the screen.
            val f = GoalPhotoStore.file(key)
            if (f.exists()) runCatching { loadImageBitmap(f) }.getOrNull() else null
        }
    }
    // Null when the goal has no weekly plan, and then the whole week card is left out.
    // Instant.now() is read again on every recomposition, so the week shown follows the current
    // time.
    val weekPlan = goal.weeklyPlan?.progress(
        goal.allocatedCents, Instant.now(), appModel.calendar,
    )

    // BoxWithConstraints supplies maxWidth, which readingGutter needs to size the side padding for
    // the window's current width.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Theme.background)) {
        // The same gutter pads both the list and the action row, so their edges line up.
        val gutter = readingGutter(maxWidth, 16.dp)
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives the list all the height the action row does not use, so the buttons
            // stay in view while the list scrolls.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = gutter),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // ── Header: back chevron + centered serif name ──────────────
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BackChevron(onBack)
                        Text(
                            text = goal.name,
                            modifier = Modifier.weight(1f),
                            color = Theme.ink,
                            fontSize = 22.sp,
                            fontFamily = FontFamily.Serif,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                        // Balance the 44 dp chevron on the left so the name centers.
                        Spacer(modifier = Modifier.width(44.dp))
                    }
                }

                // ── Hero photo: the goal's polaroid, tilted slightly ────────
                if (photo != null) {
                    // The modifier order builds the polaroid: the image is sized at 280×190 dp,
                    // the white padding frames it (8 dp on three sides, 24 dp at the bottom), and
                    // only then is the whole 296×222 dp card shadowed and turned 2°
                    // counter-clockwise.
                    item {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            Image(
                                bitmap = photo,
                                contentDescription = null,
                                modifier = Modifier
                                    .rotate(-2f)
                                    .shadow(
                                        elevation = 3.dp,
                                        shape = RoundedCornerShape(2.dp),
                                    )
                                    .background(Color.White)
                                    .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 24.dp)
                                    .size(width = 280.dp, height = 190.dp),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }

                // ── Amount: stacked, centered, one accent ───────────────────
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The amount saved gets the accent colour, which makes it the single
                        // accent in this block.
                        Text(
                            text = MoneyFormatting.string(goal.allocatedCents),
                            color = Theme.accent,
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                        // goals_of_target gets the formatted target amount as its only argument.
                        Text(
                            text = stringResource(Res.string.goals_of_target, MoneyFormatting.string(goal.targetCents)),
                            color = Theme.inkSoft,
                            fontSize = 16.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                // ── Progress: percentage left, "$N to go" right ─────────────
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The track is given only the derived fraction and a translucent soft-ink
                        // colour, 22 % alpha.
                        GoalProgressTrack(
                            fraction = fraction,
                            trackColor = Theme.inkSoft.copy(alpha = 0.22f),
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // NumberFormat's percent instance multiplies by 100 and formats in the
                            // default locale, so a percent of 45 is passed as 0.45 and becomes
                            // "45%" in an English locale.
                            Text(
                                text = stringResource(
                                    Res.string.goal_view_percent_of_way,
                                    NumberFormat.getPercentInstance().format(percent / 100.0),
                                ),
                                modifier = Modifier.weight(1f),
                                color = Theme.ink,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Each of the two texts has weight(1f), so the row is split in half:
                            // the percentage reads from the left and the remaining amount is
                            // right-aligned.
                            Text(
                                text = stringResource(Res.string.goal_view_to_go, MoneyFormatting.string(remaining)),
                                modifier = Modifier.weight(1f),
                                color = Theme.inkSoft,
                                fontSize = 15.sp,
                                textAlign = TextAlign.End,
                            )
                        }
                    }
                }

                // ── This week's plan ─────────────────────────────────────────
                if (weekPlan != null) {
                    item {
                        // ReceiptPaper is passed null, as it also is for the activity card below.
                        ReceiptPaper(null) {
                            // The string gets the plan's current week number as its first argument
                            // and the fixed value 52 as its second.
                            Text(
                                text = stringResource(Res.string.goal_view_week_of, weekPlan.week, 52),
                                color = receiptInk,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Serif,
                            )
                            // weekCents is the amount the plan sets for the current week, shown in
                            // receipt green.
                            Text(
                                text = stringResource(Res.string.goal_view_week_target, MoneyFormatting.string(weekPlan.weekCents)),
                                modifier = Modifier.padding(top = 2.dp),
                                color = receiptGreen,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // goalWeekLine works from the app model and the goal rather than from
                            // weekPlan. When it returns null, the card shows only the heading and
                            // the target.
                            goalWeekLine(appModel, goal)?.let { line ->
                                Text(
                                    text = line,
                                    modifier = Modifier.padding(top = 2.dp),
                                    color = receiptSoft,
                                    fontSize = 14.sp,
                                )
                            }
                        }
                    }
                }

                // ── Recent activity: the last few, reusing the receipt row ──
                item {
                    ReceiptPaper(null) {
                        Text(
                            text = stringResource(Res.string.goal_view_recent_title).uppercase(),
                            color = receiptSoft,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 1.1.sp,
                        )
                        // recentDecisions can return an empty list, and then a single message
                        // fills the card in place of rows.
                        if (recent.isEmpty()) {
                            Text(
                                text = stringResource(Res.string.goal_view_recent_empty),
                                modifier = Modifier.padding(top = 8.dp),
                                color = receiptSoft,
                                fontSize = 15.sp,
                            )
                        } else {
                            for (d in recent) {
                                // Looks up how much of this decision went to this goal, keyed by
                                // both goal id and decision id, among all allocations.
                                val credit = GoalProgress.creditedCents(goal.id, d.id, appModel.allocations)
                                // Show the credited amount when positive, otherwise the decision's diff.
                                val credited = if (credit > Money.zero) credit else d.diffCents
                                // The row comes from the home screen and is given this screen's
                                // name for tracking, and tapping a
                                // row sends the decision id to onOpenDiff.
                                ReceiptRecentRow(
                                    d,
                                    credited,
                                    onOpen = { onOpenDiff(d.id) },
                                    trackArea = "goal_view",
                                )
                            }
                        }
                    }
                }

                // A breath of trailing space before the actions.
                item { }
            }

            // ── Actions: share / edit, pinned below the list ────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = gutter)
                    .padding(top = 8.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // tracked wraps onShare so the tap is logged as "share_goal" before the callback
                // runs. The 999 dp corner radius is larger than half the button height, so the
                // button is drawn as a pill.
                Button(
                    onClick = tracked("goal_view", "share_goal", onClick = onShare),
                    modifier = Modifier
                        .weight(1f)
                        .defaultMinSize(minHeight = 48.dp),
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Theme.accent,
                        contentColor = Theme.onAccent,
                    ),
                ) {
                    Icon(Icons.Filled.Share, contentDescription = null)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(stringResource(Res.string.goal_view_share))
                }
                // Sized and shaped like the share button, with equal weight, so the two split the
                // row evenly. Its taps are logged as "edit_goal".
                OutlinedButton(
                    onClick = tracked("goal_view", "edit_goal", onClick = onEdit),
                    modifier = Modifier
                        .weight(1f)
                        .defaultMinSize(minHeight = 48.dp),
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Theme.accent),
                    border = BorderStroke(1.5.dp, Theme.accent),
                ) {
                    Icon(Icons.Filled.Edit, contentDescription = null)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(stringResource(Res.string.goal_view_edit))
                }
            }
        }
    }
}

/**
 * A round back button of at least 44 dp, the same width as the header spacer that keeps the goal
 * name centred.
 */
@Composable
private fun BackChevron(onBack: () -> Unit) {
    val backLabel = stringResource(Res.string.settings_back)
    // clip comes before background and border so both are drawn inside the circle. The label is
    // set through semantics because the icon itself has no content description.
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)
            .clip(CircleShape)
            .background(Theme.surface)
            .border(1.dp, Theme.hairline, CircleShape)
            .trackedClickable(area = "goal_view", button = "back", role = Role.Button, onClick = onBack)
            .semantics { contentDescription = backLabel },
        contentAlignment = Alignment.Center,
    ) {
        // The size is given in sp and converted to dp through the current density, so the arrow
        // grows with the user's font scale like the text next to it.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            modifier = Modifier.size(with(LocalDensity.current) { 22.sp.toDp() }),
            tint = Theme.accent,
        )
    }
}
