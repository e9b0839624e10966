/*
 * Renders the goals screen's view switch and each goal as a square tile, and works out the short
 * pace word that a caller passes into the tile. GoalsViewToggle only reports the tapped mode
 * through onSelect, so the caller owns the current mode and feeds it back in. goalPaceShort checks
 * the goal's weekly plan against the current instant and the app calendar, and returns a localized
 * word or null. GoalSquare takes that result as paceShort and uses it in both its text and its
 * spoken label. Every tap goes through trackedClickable with the "goals" category and an event
 * name for each action, including the locked variants.
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.withStyle
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.goal_a11y_amount_hidden
import com.telvovia.desktop.generated.resources.goal_a11y_progress
import com.telvovia.desktop.generated.resources.goal_pace_ahead_short
import com.telvovia.desktop.generated.resources.goal_pace_on_short
import com.telvovia.desktop.generated.resources.goals_of_target
import com.telvovia.desktop.generated.resources.goals_share_goal
import com.telvovia.desktop.generated.resources.goals_view_cards
import com.telvovia.desktop.generated.resources.goals_view_squares
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.domain.Money
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.domain.Goal
import com.telvovia.domain.WeeklyPlan
import java.time.Instant
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The display toggle: a segmented Cards | Squares switch.
 */
@Composable
fun GoalsViewToggle(
    mode: GoalsViewMode,
    onSelect: (GoalsViewMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Segments keep a 44 minimum touch height that grows with the font scale.
    val minHeight = with(LocalDensity.current) { 44.sp.toDp() }.coerceAtLeast(44.dp)
    // Segment is a local composable, so it captures mode, onSelect and minHeight from the
    // enclosing call instead of taking them as parameters.
    @Composable
    fun Segment(option: GoalsViewMode, label: StringResource) {
        // Exactly one segment is on at a time because mode holds a single value; the selected
        // semantics, surface fill, bold weight and accent color all follow this flag.
        val on = mode == option
        // Clip comes before background so the fill takes the pill shape. The event name is built
        // from the lowercased enum name, so SQUARES logs goals_view_squares.
        Box(
            Modifier
                .heightIn(min = minHeight)
                .clip(RoundedCornerShape(50))
                .background(if (on) Theme.surface else Color.Transparent)
                .semantics { selected = on }
                .trackedClickable("goals", "goals_view_${option.name.lowercase()}", role = Role.Tab) {
                    // The toggle keeps no state of its own; the highlight moves only after the
                    // caller passes the new mode back in.
                    onSelect(option)
                }
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                stringResource(label),
                fontSize = 15.sp,
                fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                color = if (on) Theme.accent else Theme.inkSoft,
            )
        }
    }

    // The outer row is the track, a translucent hairline pill. Its 3 dp inset lets the selected
    // segment's surface show as a pill inside it.
    Row(
        modifier
            .clip(RoundedCornerShape(50))
            .background(Theme.hairline.copy(alpha = 0.7f))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The call order fixes the on-screen order, with Cards before Squares.
        Segment(GoalsViewMode.CARDS, Res.string.goals_view_cards)
        Segment(GoalsViewMode.SQUARES, Res.string.goals_view_squares)
    }
}

/** The short pace word for the square ("On track"/"Ahead"), or null
 *  when there's nothing worth claiming. */
@Composable
fun goalPaceShort(appModel: AppModel, goal: Goal): String? {
    // A goal without a weekly plan has no pace to report, so its square shows no pace word.
    val plan = goal.weeklyPlan ?: return null
    // Progress is measured against Instant.now(), so the word can change on a later recomposition
    // as time passes even if the goal itself is unchanged.
    val status = plan.progress(goal.allocatedCents, Instant.now(), appModel.calendar)
    return when (status.standing) {
        WeeklyPlan.Standing.AHEAD -> stringResource(Res.string.goal_pace_ahead_short)
        WeeklyPlan.Standing.ON_PLAN -> stringResource(Res.string.goal_pace_on_short)
        // NOT_YET yields null rather than a word, so a goal that has not reached its plan shows
        // nothing.
        WeeklyPlan.Standing.NOT_YET -> null
    }
}

/**
 * One goal as a square: the whole square opens the goal, with the photo
 * (cropped) or sage tint behind a scrim, the name, a fill bar with the amount
 * and the target beside it, the pace word, and a share button on its own
 * white circle. Gated goals stay visible but locked: veiled, faded, and
 * spoken as hidden amounts.
 */
@Composable
fun GoalSquare(
    goal: Goal,
    isGated: Boolean,
    paceShort: String?,
    onClick: () -> Unit,
    onShare: () -> Unit,
) {
    // Computed even when gated; the amounts are then veiled and the a11y label
    // hides them, not the goal's existence.
    val fraction = if (goal.targetCents <= Money.zero) 0f else
        (goal.allocatedCents.cents.toFloat() / goal.targetCents.cents.toFloat()).coerceAtMost(1f)
    // The fraction above is zero when the target is not positive, which avoids a division by zero.
    // It is capped at 1, so 15000 allocated of a 12000 target reads as 100 percent. A gated label
    // names only the goal.
    val progressA11y = if (isGated) {
        stringResource(Res.string.goal_a11y_amount_hidden, goal.name)
    } else {
        // The percent is truncated by toInt, so 9612 of 12000 cents gives 0.801, spoken as 80. A
        // pace word, when present, is appended after a space and ends with a period.
        stringResource(
            Res.string.goal_a11y_progress,
            goal.name,
            MoneyFormatting.string(goal.allocatedCents),
            MoneyFormatting.string(goal.targetCents),
            (fraction * 100).toInt(),
        ) + (paceShort?.let { " $it." } ?: "")
    }

    // A photo is loaded only when the goal has a photoRef. remember is keyed by that ref, so the
    // file is read once per ref and read again if the ref changes.
    val photoBitmap = goal.photoRef?.let { ref ->
        remember(ref) {
            val file = GoalPhotoStore.file(ref)
            // A missing file and a failed decode both give null, so the square falls back to the
            // sage tint and accent text instead of failing.
            if (file.exists()) runCatching { loadImageBitmap(file) }.getOrNull() else null
        }
    }
    // Accent on the sage tint; white over a photo's scrim.
    val overlay = if (photoBitmap != null) Color.White else Theme.accent

    // The same shape drives both the clip and the border, so the outline follows the rounded
    // corners.
    val squareShape = RoundedCornerShape(22.dp)
    val shareLabel = stringResource(Res.string.goals_share_goal, goal.name)
    // Both strings are resolved here because stringResource is composable and cannot be called
    // inside buildAnnotatedString's builder.
    val ofTarget = stringResource(Res.string.goals_of_target, MoneyFormatting.string(goal.targetCents))
    // The children stack in order: tint, photo, scrim, tap target, then share button. Later
    // children draw on top, so the share button sits above the full-square tap target.
    Box(
        Modifier.fillMaxSize().clip(squareShape).border(0.5.dp, Theme.hairline, squareShape),
    ) {
        // The goal, as the floor: photo (cropped) or sage tint.
        Box(Modifier.matchParentSize().background(Theme.sage))
        // The scrim appears only over photos. It stays clear for the top 35 percent, then darkens
        // to 72 percent black at the bottom, behind the bottom-anchored text.
        if (photoBitmap != null) {
            Image(
                photoBitmap,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            // The scrim keeps the name legible over the photo.
            Box(
                Modifier.matchParentSize().background(
                    Brush.verticalGradient(
                        0.35f to Color.Transparent,
                        1f to Color.Black.copy(alpha = 0.72f),
                    ),
                ),
            )
        }
        // Tap target covering the whole square (the share button layers above).
        // Its label replaces the children's semantics, so the goal reads as one node.
        Box(
            Modifier
                .fillMaxSize()
                .trackedClickable(
                    "goals",
                    if (isGated) "open_goal_locked" else "open_goal",
                    onClick = onClick,
                )
                .clearAndSetSemantics { contentDescription = progressA11y },
        ) {
            // Name, bar and amounts: one block, bottom-anchored. The bar and
            // amount words veil when gated. The top padding keeps clear of the
            // share button.
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp, top = 60.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The name stays outside the veil, so a gated goal can still be identified.
                Text(
                    goal.name,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    color = overlay,
                )
                // The veil covers the bar, the amount line and the pace word. This inner column
                // repeats the 8 dp spacing so its children are spaced like the outer block.
                Column(Modifier.fillMaxWidth().veiled(isGated), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Fill bar: surface track on the tint, a translucent white track on photos.
                GoalProgressTrack(
                    fraction,
                    if (photoBitmap == null) Theme.surface else Color.White.copy(alpha = 0.3f),
                    overlay,
                )
                // "$96.12 of $120.00": the allocated amount in semibold, the
                // target beside it.
                Text(
                    buildAnnotatedString {
                        // Only the allocated amount is semibold, for example "$96.12", and it is
                        // followed by the target phrase.
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                            append(MoneyFormatting.string(goal.allocatedCents))
                        }
                        // The separating space is appended here because ofTarget is a separate
                        // localized string.
                        append(" ")
                        append(ofTarget)
                    },
                    fontSize = 15.sp,
                    color = overlay,
                )
                // The pace word is drawn only when the caller supplied one, matching the optional
                // suffix in the spoken label.
                if (paceShort != null) {
                    Text(paceShort, fontSize = 13.sp, color = overlay)
                }
                }
            }
        }
        // The share button on its own white circle. A gated goal's button is
        // faded and its semantics are cleared.
        Box(
            Modifier.align(Alignment.TopEnd).padding(10.dp)
                .defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)
                .clip(CircleShape)
                .background(Color.White)
                .trackedClickable(
                    "goals",
                    if (isGated) "share_goal_locked" else "share_goal",
                    onClick = onShare,
                )
                .then(if (isGated) Modifier.clearAndSetSemantics {} else Modifier)
                .lockedFade(isGated),
            contentAlignment = Alignment.Center,
        ) {
            // The icon size is given in sp and converted to dp, so it scales with the font, like
            // the toggle's minimum height. Its description goes unread when gated because the
            // parent's semantics are cleared.
            Icon(
                Icons.Filled.IosShare,
                contentDescription = shareLabel,
                modifier = Modifier.size(with(LocalDensity.current) { 20.sp.toDp() }),
                tint = receiptGreen,
            )
        }
    }
}
