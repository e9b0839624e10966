/*
 * Draws small vector pictures for each trial feature on a Compose canvas, and builds the localized
 * headline shown when the trial ends. FeatureArt scales a fixed 52-unit grid to the requested
 * size, then switches on TrialFeature to paint each picture with the shared green and sage
 * colours. endingTitle collects the decisions logged since a start instant, totals their diffs and
 * lists what was set up. It then lets TrialEndingHeadline.choose pick a case and formats that case
 * into a string resource. keptTitle gives the same kept or log-first wording from an amount that
 * is already formatted and a count.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.trial_ending_goal_title
import com.telvovia.desktop.generated.resources.trial_ending_kept_count
import com.telvovia.desktop.generated.resources.trial_ending_kept_one
import com.telvovia.desktop.generated.resources.trial_ending_latest
import com.telvovia.desktop.generated.resources.trial_ending_log_first
import com.telvovia.desktop.generated.resources.trial_ending_log_first_goal
import com.telvovia.desktop.generated.resources.trial_ending_setup
import com.telvovia.desktop.generated.resources.trial_ending_setup_and
import com.telvovia.desktop.generated.resources.trial_feature_app_lock
import com.telvovia.desktop.generated.resources.trial_setup_second_goal
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.domain.Goal
import com.telvovia.domain.Money
import com.telvovia.domain.TrialEndingHeadline
import java.time.Instant
import org.jetbrains.compose.resources.stringResource

/**
 * Dark green used for outlines, strokes and solid fills in every picture.
 */
private val art = Color(0xFF1F5B3A)
/**
 * Light fill used behind rings, panels and the milestone track.
 */
private val sage = Color(0xFFC9D8C8)

@Composable
internal fun FeatureArt(feature: TrialFeature, artSize: Dp = 52.dp) {
    // Fixed colours rather than theme colours; all coordinates are in a 52-unit grid scaled to the canvas width.
    Canvas(Modifier.size(artSize)) {
        // One grid unit in pixels; the canvas is square, so the same unit serves both axes. At a
        // width of 104 px, u is 2 and a 42-unit rectangle is drawn 84 px wide.
        val u = size.width / 52f
        // The outline width scales with the art, so small and large icons keep the same
        // proportions.
        val stroke = Stroke(width = 2f * u)
        when (feature) {
            TrialFeature.PLAN -> {
                // Each framed shape is drawn twice, as a fill and then as an outline with the same
                // geometry, so the outline sits on top.
                drawRoundRect(Color(0xFFFBF9F3), Offset(5 * u, 6 * u), Size(42 * u, 40 * u), CornerRadius(6 * u))
                drawRoundRect(art, Offset(5 * u, 6 * u), Size(42 * u, 40 * u), CornerRadius(6 * u), style = stroke)
                drawRoundRect(art, Offset(5 * u, 6 * u), Size(42 * u, 12 * u), CornerRadius(6 * u))
                // The 12-unit header band is rounded on all four corners, so this plain rectangle
                // covering units 12 to 18 squares off its lower edge.
                drawRect(art, Offset(5 * u, 12 * u), Size(42 * u, 6 * u))
                // Two rows of three dots, centred at x 16, 26 and 36 and at y 27 and 36.
                for (row in 0..1) for (col in 0..2) {
                    drawCircle(art, 2.5f * u, Offset((16 + col * 10f) * u, (27 + row * 9f) * u))
                }
            }
            TrialFeature.SYNC -> {
                // The two panels span x 8 to 26 and 26 to 44, so they meet at x 26.
                for (x in listOf(8f, 26f)) {
                    drawRoundRect(sage, Offset(x * u, 10 * u), Size(18 * u, 32 * u), CornerRadius(4 * u))
                    drawRoundRect(art, Offset(x * u, 10 * u), Size(18 * u, 32 * u), CornerRadius(4 * u), style = stroke)
                }
                // Two lines cross the shared edge between x 21 and 31, one at y 24 and one at y
                // 30, drawn in opposite directions.
                drawLine(art, Offset(21 * u, 24 * u), Offset(31 * u, 24 * u), strokeWidth = 2f * u)
                drawLine(art, Offset(31 * u, 30 * u), Offset(21 * u, 30 * u), strokeWidth = 2f * u)
            }
            TrialFeature.GOALS -> {
                // Three sheets, each offset 3 units down and right; the last one drawn, at offset
                // 6, ends up on top.
                for ((dx, dy) in listOf(0f to 0f, 3f to 3f, 6f to 6f)) {
                    drawRect(Color.White, Offset((6 + dx) * u, (6 + dy) * u), Size(34 * u, 26 * u))
                    drawRect(Color(0x33000000), Offset((6 + dx) * u, (6 + dy) * u), Size(34 * u, 26 * u), style = Stroke(1f * u))
                }
                // Drawn after all the sheets, so this block lies above every sheet.
                drawRect(Color(0xFF9DB9C9), Offset(11 * u, 12 * u), Size(26 * u, 14 * u))
            }
            TrialFeature.WIDGETS -> {
                drawRoundRect(Color(0xFFFBF9F3), Offset(4 * u, 6 * u), Size(44 * u, 40 * u), CornerRadius(9 * u))
                drawRoundRect(art, Offset(4 * u, 6 * u), Size(44 * u, 40 * u), CornerRadius(9 * u), style = stroke)
                // A full sage ring as the track; the green arc then starts at the top (-90
                // degrees) and sweeps 230 degrees clockwise over it.
                drawArc(sage, 0f, 360f, false, Offset(11 * u, 17 * u), Size(18 * u, 18 * u), style = Stroke(5 * u))
                drawArc(art, -90f, 230f, false, Offset(11 * u, 17 * u), Size(18 * u, 18 * u), style = Stroke(5 * u))
                drawRoundRect(art, Offset(34 * u, 22 * u), Size(10 * u, 3 * u), CornerRadius(1.5f * u))
                drawRoundRect(Color(0x66888888), Offset(34 * u, 29 * u), Size(8 * u, 3 * u), CornerRadius(1.5f * u))
            }
            TrialFeature.WATCH -> {
                drawRoundRect(Color(0xFFFBF9F3), Offset(10 * u, 8 * u), Size(32 * u, 36 * u), CornerRadius(9 * u))
                drawRoundRect(art, Offset(10 * u, 8 * u), Size(32 * u, 36 * u), CornerRadius(9 * u), style = stroke)
                drawRoundRect(art, Offset(17 * u, 20 * u), Size(18 * u, 4 * u), CornerRadius(2 * u))
                drawRoundRect(Color(0x66888888), Offset(17 * u, 28 * u), Size(12 * u, 4 * u), CornerRadius(2 * u))
            }
            TrialFeature.LOCK -> {
                drawRoundRect(Color(0xFFEAF0E8), Offset(13 * u, 5 * u), Size(26 * u, 42 * u), CornerRadius(6 * u))
                drawRoundRect(art, Offset(13 * u, 5 * u), Size(26 * u, 42 * u), CornerRadius(6 * u), style = stroke)
                drawRoundRect(art, Offset(21 * u, 26 * u), Size(10 * u, 9 * u), CornerRadius(2 * u))
                // Top half of an 8 by 10 oval, from 180 to 360 degrees, forming the shackle above
                // the lock body.
                drawArc(art, 180f, 180f, false, Offset(22 * u, 19 * u), Size(8 * u, 10 * u), style = Stroke(2.2f * u))
            }
            TrialFeature.CATEGORIES -> {
                val tints = listOf(
                    0xFFF5E3D0, 0xFFF4E6C4, 0xFFF2D9D6,
                    0xFFD9E3F3, 0xFFE3DDF2, 0xFFDDEAD9,
                )
                // index % 3 gives the column and index / 3 the row. Index 4 lands at column 1, row
                // 1, so x is 20 and y is 26.
                tints.forEachIndexed { index, tint ->
                    val x = (6 + (index % 3) * 14f) * u
                    val y = (12 + (index / 3) * 14f) * u
                    drawRoundRect(Color(tint), Offset(x, y), Size(12 * u, 12 * u), CornerRadius(3 * u))
                    drawRoundRect(art.copy(alpha = 0.6f), Offset(x, y), Size(12 * u, 12 * u), CornerRadius(3 * u), style = Stroke(1f * u))
                }
            }
            TrialFeature.HISTORY -> {
                drawRoundRect(Color(0xFFFBF9F3), Offset(7 * u, 7 * u), Size(38 * u, 38 * u), CornerRadius(8 * u))
                drawRoundRect(art, Offset(7 * u, 7 * u), Size(38 * u, 38 * u), CornerRadius(8 * u), style = stroke)
                for (row in 0..2) {
                    val y = (17 + row * 9f) * u
                    drawCircle(art, 2f * u, Offset(16 * u, y))
                    // The middle line stops at 34 instead of 37, so the three rows vary in length.
                    drawLine(art, Offset(23 * u, y), Offset((if (row == 1) 34f else 37f) * u, y), strokeWidth = 2f * u, cap = StrokeCap.Round)
                }
            }
            TrialFeature.MILESTONES -> {
                // The track is centred at y 36, the same height as the three milestone dots. The
                // flag pole rises from the track at x 30.
                drawRoundRect(sage, Offset(6 * u, 34 * u), Size(40 * u, 4 * u), CornerRadius(2 * u))
                for (x in listOf(10f, 26f, 42f)) {
                    drawCircle(art, 4f * u, Offset(x * u, 36f * u))
                }
                drawLine(art, Offset(30 * u, 34 * u), Offset(30 * u, 12 * u), strokeWidth = 2.2f * u)
                drawRect(art, Offset(30 * u, 12 * u), Size(13 * u, 9 * u))
            }
            // Both recurring features share one picture: a sage ring with a green arc of 270
            // degrees and round ends.
            TrialFeature.RECURRING, TrialFeature.RECURRING_PLANS -> {
                drawArc(sage, 0f, 360f, false, Offset(9 * u, 9 * u), Size(34 * u, 34 * u), style = Stroke(5 * u))
                drawArc(art, -80f, 270f, false, Offset(9 * u, 9 * u), Size(34 * u, 34 * u), style = Stroke(5 * u, cap = StrokeCap.Round))
            }
        }
    }
}

/**
 * Title for the end of the trial, chosen by [TrialEndingHeadline] from the decisions logged since [since],
 * the goal, and what was set up (app lock, extra goals).
 */
@Composable
internal fun endingTitle(
    appModel: AppModel,
    goal: Goal?,
    since: Instant?,
    lockOn: Boolean,
    extraGoals: Int,
): String {
    // A null since keeps every decision, and the bound is inclusive. Sorting newest first makes
    // the first element the latest decision.
    val logged = appModel.decisions.filter { since == null || it.occurredAt >= since }
        .sortedByDescending { it.occurredAt }
    // Starts at Money.zero, so an empty list gives a zero total.
    val kept = logged.fold(Money.zero) { acc, it -> acc + it.diffCents }
    val lockName = stringResource(Res.string.trial_feature_app_lock)
    val goalName = stringResource(Res.string.trial_setup_second_goal)
    // Holds at most two names, with app lock first. Its size, 0 to 2, is passed to choose.
    val setUp = buildList { if (lockOn) add(lockName); if (extraGoals > 0) add(goalName) }

    // The inputs are the goal's allocation or null, the total kept, the count logged, the latest
    // diff or null, and the number of set-up items.
    return when (TrialEndingHeadline.choose(goal?.allocatedCents?.cents, kept.cents, logged.size, logged.firstOrNull()?.diffCents?.cents, setUp.size)) {
        // The !! throws if this case is returned while goal is null.
        TrialEndingHeadline.GOAL_PROGRESS ->
            stringResource(Res.string.trial_ending_goal_title, MoneyFormatting.string(goal!!.allocatedCents), goal.name)

        // One decision uses the singular string. Any other count puts the number into the plural
        // string.
        TrialEndingHeadline.KEPT_AND_COUNT ->
        if (logged.size == 1) stringResource(Res.string.trial_ending_kept_one, MoneyFormatting.string(kept))
        else stringResource(Res.string.trial_ending_kept_count, MoneyFormatting.string(kept), logged.size)

        // logged.first() throws when nothing was logged, so this case needs at least one decision.
        TrialEndingHeadline.LATEST_DIFF ->
        stringResource(Res.string.trial_ending_latest, MoneyFormatting.string(logged.first().diffCents))

        // setUp[0] needs at least one item. With the lock on and extraGoals at 2, both names are
        // joined by the "and" string.
        TrialEndingHeadline.SET_UP -> stringResource(
            Res.string.trial_ending_setup,
            if (setUp.size == 2) stringResource(Res.string.trial_ending_setup_and, setUp[0], setUp[1]) else setUp[0],
        )

        // The goal's name appears in the prompt when a goal exists.
        TrialEndingHeadline.NOTHING_LOGGED ->
            if (goal != null) stringResource(Res.string.trial_ending_log_first_goal, goal.name)
            else stringResource(Res.string.trial_ending_log_first)
    }
}

/**
 * Count 0 gives the log-first prompt, naming the goal when one is given. Count 1 gives the
 * singular string, and any other count, negatives included, gives the plural one.
 */
@Composable
internal fun keptTitle(amount: String, count: Int, goalName: String?): String = when (count) {
    0 -> if (goalName != null) stringResource(Res.string.trial_ending_log_first_goal, goalName)
         else stringResource(Res.string.trial_ending_log_first)

    1 -> stringResource(Res.string.trial_ending_kept_one, amount)
    else -> stringResource(Res.string.trial_ending_kept_count, amount, count)
}
