/*
 * Builds the milestones screen from the app model's timeline, as one lazy column with a top bar,
 * an intro card, next-up progress rows, a divider, the reached list and a footnote.
 * MilestonesScreen reads the timeline and the premium capability, then hands each part of the
 * timeline to a small composable. NextMilestoneRow and progressCaption both branch on the subtype
 * of the progress's current value and cast its threshold to that same subtype. Reached entries are
 * shown in reverse list order, either as dated rows or as locked rows whose tap calls onUnlock.
 */
package com.telvovia.desktop.milestones

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.date_today
import com.telvovia.desktop.generated.resources.diff_back
import com.telvovia.desktop.generated.resources.date_yesterday
import com.telvovia.desktop.generated.resources.milestones_date_hidden
import com.telvovia.desktop.generated.resources.milestones_title
import com.telvovia.desktop.generated.resources.premium_word
import com.telvovia.desktop.generated.resources.progress_x_of_y
import com.telvovia.desktop.generated.resources.reward_tagline
import com.telvovia.desktop.generated.resources.tapped_milestones_lee
import com.telvovia.desktop.generated.resources.tapped_milestones_title
import com.telvovia.desktop.generated.resources.widget_log_first_diff
import com.telvovia.desktop.support.DottedRule
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.RelativeDateFormatting
import com.telvovia.desktop.support.readingGutter
import com.telvovia.domain.MilestoneAchievement
import com.telvovia.domain.MilestoneTimeline

import org.jetbrains.compose.resources.stringResource

/**
 * The milestones timeline: next-up progress rows, then every reached milestone, newest first.
 *
 * Premium users (recap archive capability) see the date of each reached milestone; free users see
 * the same rows with the date hidden, and tapping one calls [onUnlock].
 */
@Composable
fun MilestonesScreen(appModel: AppModel, onBack: () -> Unit, onUnlock: () -> Unit) {
    // Each section below reads this single value, so within one composition pass the next-up rows
    // and the reached list come from the same timeline.
    val timeline = appModel.milestoneTimeline()
    // This flag only chooses between dated and locked rows for reached milestones; the next-up
    // rows and every other section look the same for both tiers.
    val premium = appModel.capabilities.allowsRecapArchive
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Theme.background)) {
        // The width measured by BoxWithConstraints and 16.dp go to readingGutter, and its result
        // becomes the horizontal content padding of the list.
        val gutter = readingGutter(maxWidth, 16.dp)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = gutter, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Top bar: back button and title.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { backArrow() }
                    Text(
                        stringResource(Res.string.milestones_title),
                        color = Theme.ink,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            item { MilestonesIntroCard() }

            // Next-up progress rows.
            timeline.nextMoney?.let { progress -> item { NextMilestoneRow(progress) } }
            timeline.nextCount?.let { progress -> item { NextMilestoneRow(progress) } }
            // The note replaces the progress rows only when both are null; with either row present
            // it is left out.
            if (timeline.nextMoney == null && timeline.nextCount == null) {
                item { ProgressBuildingNote() }
            }

            item { TimelineDivider() }

            item { ReachedSectionTitle() }

            // The empty check comes before the premium check, so both tiers see the same note when
            // nothing has been reached.
            if (timeline.reached.isEmpty()) {
                // Nothing reached yet.
                item { ZeroDecisionsNote() }
            } else if (premium) {
                // reversed() returns the list in flipped order without changing timeline.reached,
                // and both tiers use this same order.
                items(timeline.reached.reversed()) { entry ->
                    ReachedMilestoneRow(entry)
                }
            } else {
                // Free: every reached milestone, newest first, with the date hidden.
                items(timeline.reached.reversed()) { entry ->
                    LockedMilestoneRow(entry, onUnlock = onUnlock)
                }
            }

            // The footnote is added unconditionally, so it always ends the list, even when nothing
            // has been reached.
            item { RewardsFootnote() }
        }
    }
}

/**
 * Next-up row: headline, a progress bar towards the threshold and an "x of y" caption.
 */
@Composable
private fun NextMilestoneRow(progress: MilestoneTimeline.Progress) {
    // Both values are assigned in every branch of the when below, which Kotlin's
    // definite-assignment rule requires before the fraction is computed.
    val current: Long
    val threshold: Long
    when (val cur = progress.current) {
        is MilestoneAchievement.Kept -> {
            // Money is compared in cents, so $12.50 kept towards a $50 threshold becomes 1250 and
            // 5000.
            current = cur.money.cents
            // The cast assumes the threshold has the same subtype as current; a mismatched pair
            // throws ClassCastException here and again in progressCaption.
            threshold = (progress.threshold as MilestoneAchievement.Kept).money.cents
        }
        is MilestoneAchievement.Decisions -> {
            current = cur.count.toLong()
            threshold = (progress.threshold as MilestoneAchievement.Decisions).count.toLong()
        }
    }
    // Float division gives the filled share, e.g. 1250 / 5000 = 0.25; a current above the
    // threshold is capped at 1, and a threshold of zero or below yields 0 instead of dividing by
    // it.
    val fraction = if (threshold > 0) minOf(1f, current.toFloat() / threshold.toFloat()) else 0f
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Theme.surface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            MilestoneWording.headline(progress.kind),
            color = Theme.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The outer box is the full-width hairline track, and its rounded clip also rounds the
        // fill drawn inside it.
        Box(
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(Theme.hairline),
        ) {
            // fillMaxWidth(fraction) sizes the accent fill to that share of the track, so 0.25
            // fills a quarter and 0 draws nothing visible.
            Box(modifier = Modifier.fillMaxWidth(fraction).height(6.dp).clip(RoundedCornerShape(3.dp)).background(Theme.accent))
        }
        Text(
            progressCaption(progress),
            color = Theme.inkSoft,
            fontSize = 13.sp,
        )
    }
}

/**
 * The caption branches on the current value's subtype, the same way NextMilestoneRow does, and
 * fills the same two-argument progress_x_of_y string, either with amounts from wholeDollarUnsigned
 * or with plain decision counts.
 */
@Composable
private fun progressCaption(progress: MilestoneTimeline.Progress): String = when (val cur = progress.current) {
    is MilestoneAchievement.Kept -> stringResource(
        Res.string.progress_x_of_y,
        MoneyFormatting.wholeDollarUnsigned(cur.money),
        MoneyFormatting.wholeDollarUnsigned((progress.threshold as MilestoneAchievement.Kept).money),
    )
    is MilestoneAchievement.Decisions -> stringResource(
        Res.string.progress_x_of_y,
        cur.count.toString(),
        (progress.threshold as MilestoneAchievement.Decisions).count.toString(),
    )
}

/**
 * One reached milestone: headline and its relative date ("Today"/"Yesterday"/a formatted date).
 */
@Composable
private fun ReachedMilestoneRow(entry: MilestoneTimeline.Entry) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Theme.surface)
            .padding(14.dp),
    ) {
        // weight(1f) gives the text column all the width left in the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                MilestoneWording.headline(entry.milestone.kind),
                color = Theme.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            // The localized today and yesterday words are resolved here and passed to the
            // formatter along with the timestamp.
            Text(
                RelativeDateFormatting.string(
                    entry.occurredAt,
                    today = stringResource(Res.string.date_today),
                    yesterday = stringResource(Res.string.date_yesterday),
                ),
                modifier = Modifier.padding(top = 2.dp),
                color = Theme.inkSoft,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Free-tier row: the headline with the date hidden and a premium label. The whole row, padding
 * included, is the tap target that calls [onUnlock].
 */
@Composable
private fun LockedMilestoneRow(entry: MilestoneTimeline.Entry, onUnlock: () -> Unit) {
    // The modifier order matters: clickable comes after clip, so the press indication stays inside
    // the rounded shape, and before padding, so the padded area is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Theme.surface)
            .border(1.dp, Theme.hairline, RoundedCornerShape(14.dp))
            .clickableToUnlock(onUnlock)
            .padding(14.dp),
    ) {
        // The weighted column takes the remaining width, which pushes the premium label to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                MilestoneWording.headline(entry.milestone.kind),
                color = Theme.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            // A fixed hidden-date string stands where ReachedMilestoneRow shows entry.occurredAt,
            // which this row never reads.
            Text(
                stringResource(Res.string.milestones_date_hidden),
                modifier = Modifier.padding(top = 2.dp),
                color = Theme.inkSoft,
                fontSize = 13.sp,
            )
        }
        Text(
            stringResource(Res.string.premium_word),
            color = Theme.inkSoft,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * This only names the tap behaviour, forwarding onUnlock as the click handler.
 */
private fun Modifier.clickableToUnlock(onUnlock: () -> Unit): Modifier =
    this.clickable(onClick = onUnlock)

/** The back arrow of the top bar, in ink; mirrored for right-to-left layouts. */
@Composable
private fun backArrow() =
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(Res.string.diff_back), tint = Theme.ink)

/** The card that opens the timeline: what the screen is and why looking back helps. */
@Composable
private fun MilestonesIntroCard() {
    // The sage background sets this card apart from the surface-coloured rows, and inkSoftOnSage
    // is used for the body text on that background.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Theme.sage).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The title uses the accent colour, the same one as the progress fill.
        Text(stringResource(Res.string.tapped_milestones_title), color = Theme.accent, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text(stringResource(Res.string.tapped_milestones_lee), color = Theme.inkSoftOnSage, fontSize = 15.sp)
    }
}

/** Shown in place of the next-up rows once every milestone is reached. */
@Composable
private fun ProgressBuildingNote() =
    Text("Every milestone reached. Your progress keeps building.", color = Theme.inkSoft, fontSize = 15.sp)

/** The dotted rule that divides the next-up rows from the reached ones. */
@Composable
private fun TimelineDivider() = DottedRule()

/** Heading of the reached list, in the small spaced capitals of the other section labels. */
@Composable
private fun ReachedSectionTitle() =
    Text("REACHED", color = Theme.inkSoft, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)

/** Shown while no milestone is reached yet. */
@Composable
private fun ZeroDecisionsNote() =
    Text(stringResource(Res.string.widget_log_first_diff), color = Theme.inkSoft, fontSize = 15.sp)

/** The closing line under the timeline. */
@Composable
private fun RewardsFootnote() =
    Text(stringResource(Res.string.reward_tagline), modifier = Modifier.fillMaxWidth(), color = Theme.inkSoft, fontSize = 13.sp)
