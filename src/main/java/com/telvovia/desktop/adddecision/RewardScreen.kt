/*
 * Shows the screen that follows a saved decision, in one of two layouts. RewardScreen fades and
 * springs in a large kept amount, a caption and a tagline, and can show newly reached milestones
 * whose share dialog is layered over the screen. When a check-in name is supplied, it hands off to
 * CheckInResult instead. CheckInResult shows a card listing planned, spent and kept amounts, built
 * from ResultRow lines. Both layouts finish through the same tracked done action, and the check-in
 * layout can also move on by itself to planning another decision.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.checkin_result_done
import com.telvovia.desktop.generated.resources.checkin_result_kept
import com.telvovia.desktop.generated.resources.checkin_result_nice_work
import com.telvovia.desktop.generated.resources.checkin_result_planned
import com.telvovia.desktop.generated.resources.checkin_result_spent
import com.telvovia.desktop.generated.resources.reward_diff_kept
import com.telvovia.desktop.generated.resources.reward_done
import com.telvovia.desktop.generated.resources.reward_tagline
import com.telvovia.desktop.generated.resources.welcome_icon
import com.telvovia.desktop.milestones.MilestoneCelebrationCard
import com.telvovia.desktop.milestones.MilestoneShareDialog
import com.telvovia.desktop.support.AmountDisplay
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.tracked
import com.telvovia.domain.Decision
import com.telvovia.domain.MilestoneTimeline

import kotlinx.coroutines.delay

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * The animation and sharing state is set up before the check-in branch, so both layouts share one
 * fade-in. Only the celebration layout uses scale and the milestone dialog.
 */
@Composable
fun RewardScreen(
    decision: Decision,
    onDone: () -> Unit,
    newlyReachedMilestones: List<MilestoneTimeline.Entry> = emptyList(),
    askToPlanMore: Boolean = false,
    onPlanMore: () -> Unit = {},
    checkInName: String? = null,
) {
    // Staged animation for the celebration.
    var hasAppeared by remember { mutableStateOf(false) }
    // Milestone share dialog presented over the reward.
    var sharing by remember { mutableStateOf<MilestoneTimeline.Entry?>(null) }
    // Keyed on Unit, this runs once each time the screen enters composition. The short delay lets
    // the first frame draw with hasAppeared false, so both animations below start from 0.6 and 0
    // rather than appearing already at their targets.
    LaunchedEffect(Unit) {
        delay(50)
        hasAppeared = true
    }

    // A damping ratio below 1 lets the amount overshoot slightly past full size before settling at
    // 1. The low stiffness makes the pop slow enough to notice.
    val scale by animateFloatAsState(
        targetValue = if (hasAppeared) 1f else 0.6f,
        animationSpec = spring(dampingRatio = 0.65f, stiffness = 200f),
        label = "reward-scale",
    )

    // This uses the default animation spec. Its value is passed to CheckInResult too, so the
    // check-in card fades in on the same timing.
    val contentAlpha by animateFloatAsState(
        targetValue = if (hasAppeared) 1f else 0f,
        label = "reward-alpha",
    )

    // The check-in layout replaces the whole celebration. The early return stops the milestone
    // card and the share dialog from being composed on this path.
    if (checkInName != null) {
        CheckInResult(decision, checkInName, onDone, askToPlanMore, onPlanMore, contentAlpha)
        return
    }

    // Vertical scrolling keeps the button reachable when the window is shorter than the content,
    // and the centre arrangement places the content in the middle when it fits.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.sage)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The inner column caps the content width at 480dp, so wide windows do not stretch the
        // amount and button.
        Column(
            modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The kept amount, scaling and fading in.
            AmountDisplay(
                MoneyFormatting.wholeDollarSignedParts(decision.diffCents),
                72.sp,
                Theme.accent,
                Modifier.graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    alpha = contentAlpha
                },
            )

            Spacer(modifier = Modifier.height(20.dp))

            // The caption uses the unsigned whole-dollar amount, while the large figure above
            // carries the sign.
            Text(
                text = stringResource(Res.string.reward_diff_kept, MoneyFormatting.wholeDollarUnsigned(decision.diffCents)),
                color = Theme.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.2.sp,
                modifier = Modifier.graphicsLayer { alpha = contentAlpha },
            )

            Spacer(modifier = Modifier.height(20.dp))

            Text(
                text = stringResource(Res.string.reward_tagline),
                color = Theme.inkSoftOnSage,
                fontSize = 15.sp,
                modifier = Modifier.graphicsLayer { alpha = contentAlpha },
            )

            // The card is only composed when there is at least one new milestone. Picking an entry
            // stores it in sharing, which opens the dialog below.
            if (newlyReachedMilestones.isNotEmpty()) {
                Spacer(modifier = Modifier.height(24.dp))
                MilestoneCelebrationCard(newlyReachedMilestones) { sharing = it }
            }

            Spacer(modifier = Modifier.height(48.dp))

            // The click handler is built by tracked with the "reward" and "done" keys and wraps
            // onDone. The check-in layout uses the same keys.
            Button(
                onClick = tracked("reward", "done") { onDone() },
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 48.dp)
                    .padding(bottom = 12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Theme.accent,
                    contentColor = Theme.onAccent,
                ),
            ) {
                Text(stringResource(Res.string.reward_done))
            }
        }
    }

    // The dialog is emitted after the main column, so it draws on top. Its dismiss callback clears
    // sharing, which removes the dialog on the next recomposition.
    sharing?.let { entry -> MilestoneShareDialog(entry) { sharing = null } }
}

/**
 * Post-check-in result: what was planned, what was spent and what was kept.
 * When [ask] is set, continues to planning another decision after a short delay.
 */
@Composable
private fun CheckInResult(
    decision: Decision,
    name: String,
    onDone: () -> Unit,
    ask: Boolean,
    onPlanMore: () -> Unit,
    alpha: Float,
) {
    // Auto-continue to the next decision shortly after the payoff.
    if (ask) LaunchedEffect(Unit) { delay(1600); onPlanMore() }
    // The automatic move to planning runs once per entry into composition when ask is true. The
    // done button stays active during the 1600 ms wait, so onDone and onPlanMore can both fire if
    // the user taps the button first.
    Column(
        modifier = Modifier.fillMaxSize().background(Theme.background).verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // As in RewardScreen, the width is capped at 480dp. Here the content sits at the top
        // instead of being centred.
        Column(
            modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Badge shown above the result card.
            Image(
                painter = painterResource(Res.drawable.welcome_icon),
                contentDescription = null,
                modifier = Modifier.size(88.dp).clip(RoundedCornerShape(20.dp)),
            )

            Spacer(modifier = Modifier.height(16.dp))

            // graphicsLayer comes before background, so the card's surface fades in with its text.
            // The badge image above is not faded.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer { this.alpha = alpha }
                    .background(Theme.surface, RoundedCornerShape(16.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The check-in name is inserted into the heading's formatted string.
                Text(
                    text = stringResource(Res.string.checkin_result_nice_work, name),
                    color = Theme.ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Planned shows the decision's baseline, and spent shows its actual amount, both
                // as plain formatted money in the same style.
                ResultRow(
                    stringResource(Res.string.checkin_result_planned),
                    MoneyFormatting.string(decision.baselineCents), Theme.inkSoft, Theme.ink, 26.sp, bold = false,
                )
                ResultRow(
                    stringResource(Res.string.checkin_result_spent),
                    MoneyFormatting.string(decision.actualCents), Theme.inkSoft, Theme.ink, 26.sp, bold = false,
                )
                // A 1dp hairline separates the two input rows from the kept total.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Theme.hairline))
                // The kept row is the only bold row, uses the accent colour for both label and
                // amount, and shows a signed amount at a larger 32sp size.
                ResultRow(
                    stringResource(Res.string.checkin_result_kept),
                    MoneyFormatting.signedString(decision.diffCents), Theme.accent, Theme.accent, 32.sp, bold = true,
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            Button(
                onClick = tracked("reward", "done") { onDone() },
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp).padding(bottom = 12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
            ) { Text(stringResource(Res.string.checkin_result_done)) }
        }
    }
}

/**
 * With SpaceBetween, the label sits at the left edge and the amount at the right edge when both
 * fit on one line. The bold flag switches the label from Normal to Bold and the amount from
 * SemiBold to Bold.
 */
@Composable
private fun ResultRow(
    label: String,
    amount: String,
    labelColor: Color,
    amountColor: Color,
    amountSize: TextUnit,
    bold: Boolean,
) {
    // A flow wraps the amount under the label when narrow, and keeps it
    // inline (right) when there's room.
    FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalArrangement = Arrangement.Center) {
        // The 18sp label is centred vertically against the taller 26sp or 32sp amount, so the two
        // line up on a shared line.
        Text(label, color = labelColor, fontSize = 18.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.align(Alignment.CenterVertically))
        // TextAlign.End keeps the amount right-aligned within its own text box when it wraps onto
        // a second line of its own.
        Text(amount, color = amountColor, fontSize = amountSize, fontWeight = if (bold) FontWeight.Bold else FontWeight.SemiBold, textAlign = TextAlign.End, modifier = Modifier.align(Alignment.CenterVertically))
    }
}
