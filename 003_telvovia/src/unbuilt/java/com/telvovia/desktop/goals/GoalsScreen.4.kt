/*
 * Renders one goal as a tappable card on receipt paper. It first derives completion, a progress
 * fraction capped at 1, a single accessibility label and an optional photo. It then passes these
 * to GoalCardReceiptContent inside ReceiptPaper. The outer Box stacks the card and an optional
 * share button in its top-right corner. isGated changes the content, the spoken label and the
 * action names that trackedClickable records.
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.goal_a11y_amount_hidden
import com.telvovia.desktop.generated.resources.goal_a11y_progress
import com.telvovia.desktop.generated.resources.goals_share_goal
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.ReceiptPaper
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.domain.Goal
import org.jetbrains.compose.resources.stringResource

/** One goal as a receipt-paper card. Tapping opens the goal when [onClick] is set; a white
 *  share button sits in the top-right corner when [onShare] is set. */
@Composable
fun GoalCard(
    goal: Goal,
    isGated: Boolean,
    paceText: String?,
    weekLine: String?,
    onClick: (() -> Unit)?,
    area: String = "goals",
    onPlayAgain: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
) {
    // A gated goal is never treated as complete, even when isComplete() would return true.
    val complete = !isGated && goal.isComplete()
    val fraction = when {
        // A zero or negative target gives 0 instead of dividing by zero. Otherwise the ratio is
        // capped, so 15000 allocated against a 10000 target gives 1.0 and the label reads 100%.
        // Because toInt truncates, 0.999 reads as 99%.
        goal.targetCents <= 0L -> 0f
        else -> minOf(1f, goal.allocatedCents.toFloat() / goal.targetCents.toFloat())
    }
    // Locked: the goal name with the amount hidden. Unlocked: the full progress description,
    // plus the weekly pace line when there is one.
    val label = if (isGated)
        stringResource(Res.string.goal_a11y_amount_hidden, goal.name)
    else
        stringResource(Res.string.goal_a11y_progress, goal.name,
            MoneyFormatting.string(goal.allocatedCents), MoneyFormatting.string(goal.targetCents),
            (fraction * 100).toInt()) + (if (weekLine != null) " $weekLine" else "")
    // The disk read is remembered per photoRef; a goal without a photo never touches the disk.
    val photo: ImageBitmap? = goal.photoRef?.let { ref ->
        androidx.compose.runtime.remember(ref) {
            // Both a missing file and a failed decode give a null photo instead of an exception.
            // Because the result is keyed on ref, a changed photoRef loads again.
            val f = GoalPhotoStore.file(ref)
            if (f.exists()) runCatching { f.loadImageBitmap() }.getOrNull() else null
        }
    }

    // The card is one receipt paper. The share button sits above the paper and fades
    // when the goal is gated.
    Box(Modifier.fillMaxWidth().fillMaxHeight()) {
        // clearAndSetSemantics replaces the semantics of every descendant with label, so screen
        // readers hear one description instead of the receipt's separate texts.
        Box(
            Modifier.fillMaxWidth().fillMaxHeight()
                .then(if (onClick != null)
                    Modifier.trackedClickable(
                        area, if (isGated) "open_goal_locked" else "open_goal", onClick = onClick)
                else Modifier)
                .clearAndSetSemantics { contentDescription = label },
        ) {
            ReceiptPaper(modifier = Modifier.fillMaxHeight()) {
                GoalCardReceiptContent(
                    goal = goal, photo = photo, isGated = isGated, fraction = fraction,
                    weekLine = weekLine, paceText = paceText, complete = complete,
                    onPlayAgain = onPlayAgain, onShare = onShare,
                )
            }
        }
        // The share button is a sibling drawn after the card, so it sits on top and takes its own
        // clicks apart from onClick. Its 44dp minimum makes a touch target larger than the icon.
        if (onShare != null) {
            // White circle with a green share glyph; its semantics are cleared while gated.
            Box(
                Modifier.align(Alignment.TopEnd).padding(6.dp)
                    .defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .trackedClickable(area, if (isGated) "share_goal_locked" else "share_goal", onClick = onShare)
                    .then(if (isGated) Modifier.clearAndSetSemantics { } else Modifier)
                    .lockedFade(isGated),
                contentAlignment = Alignment.Center,
            ) {
                // The icon size is given in sp and converted to dp, so it scales with the user's
                // font size the way text does.
                Icon(
                    Icons.Filled.IosShare,
                    contentDescription = stringResource(Res.string.goals_share_goal, goal.name),
                    modifier = Modifier.size(with(LocalDensity.current) { 18.sp.toDp() }),
                    tint = receiptGreen,
                )
            }
        }
    }
}
