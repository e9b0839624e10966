/*
 * Renders a home-screen card that sums up one year of recorded diffs and, when tapped, opens a
 * preview of a shareable summary card below it. YearInReviewSection picks the year, builds the
 * summary and shows nothing when that year has no diffs. The tap flips a remembered flag that
 * shows or hides the preview. While the preview is open, a goal photo is loaded, and the card is
 * drawn through a graphics layer that the save button passes on, together with its caption and
 * title.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.app_name
import com.telvovia.desktop.generated.resources.year_biggest
import com.telvovia.desktop.generated.resources.year_biggest_labeled
import com.telvovia.desktop.generated.resources.year_caption
import com.telvovia.desktop.generated.resources.year_card_label
import com.telvovia.desktop.generated.resources.year_card_open
import com.telvovia.desktop.generated.resources.year_card_summary
import com.telvovia.desktop.generated.resources.year_card_summary_one
import com.telvovia.desktop.generated.resources.year_diffs
import com.telvovia.desktop.generated.resources.year_diffs_one
import com.telvovia.desktop.generated.resources.year_goals
import com.telvovia.desktop.generated.resources.year_kept
import com.telvovia.desktop.generated.resources.year_save_image
import com.telvovia.desktop.generated.resources.year_sheet_title
import com.telvovia.desktop.generated.resources.year_show_photo
import com.telvovia.desktop.goals.GoalPhotoStore
import com.telvovia.desktop.goals.loadImageBitmap
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.domain.Goal
import com.telvovia.domain.GoalStatus
import com.telvovia.domain.YearInReview
import java.time.Instant
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** Reads the `ktd.yearInReviewForTesting` system property, which overrides the
 *  derived card year. */
private fun forcedYear(appModel: AppModel): Int? =
    System.getProperty("ktd.yearInReviewForTesting")?.toIntOrNull()

/** The year-in-review card — shown only when there is a card year with diffs;
 *  tapping it toggles the preview and the share card. The card material reads
 *  the resolved [Theme] tokens. */
@Composable
fun YearInReviewSection(appModel: AppModel, nowMillis: Long) {
    // The system property wins over the year derived from the current instant and calendar. If
    // neither yields a year, the early return renders nothing at all.
    val year = forcedYear(appModel)
        ?: YearInReview.cardYear(Instant.ofEpochMilli(nowMillis), appModel.calendar) ?: return
    val summary = YearInReview.summary(year, appModel.decisions, appModel.goals)
    if (summary.diffCount == 0) return                // nothing to wrap in a 0-diff year

    // This state sits after the early returns. A recomposition that returns early drops it, so the
    // card comes back closed.
    var open by remember { mutableStateOf(false) }

    // The clickable sits between the two paddings. The outer 12dp vertical margin is outside the
    // rounded tap target, while the inner 16dp padding is inside it.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Theme.surface)
            .clickable { open = !open }
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            stringResource(Res.string.year_card_label, summary.year),
            color = Theme.inkSoft,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.1.sp,
        )
        // The count is checked by hand rather than through a plurals resource. The single form
        // takes only the amount, and the other form also takes the count.
        Text(
            if (summary.diffCount == 1) stringResource(
                Res.string.year_card_summary_one,
                MoneyFormatting.wholeDollarUnsigned(summary.keptCents),
            )
            else stringResource(
                Res.string.year_card_summary,
                MoneyFormatting.wholeDollarUnsigned(summary.keptCents),
                summary.diffCount,
            ),
            color = Theme.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            stringResource(Res.string.year_card_open),
            color = Theme.accent,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    if (open) {
        // The preview opens in place below the card.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Theme.background),
        ) {
            // The photo is resolved only while the preview is open, so no file is read for a
            // closed card.
            val photo = yearPhoto(appModel.goals)
            YearInReviewShare(summary, photo, onDone = { open = false })
        }
    }
}

/** The year's photo: the first reached goal's photo, else any live goal's.
 *  Null when no goal has a photo or it can't be loaded. */
@Composable
private fun yearPhoto(goals: List<Goal>): ImageBitmap? {
    // Archived goals and goals without a photo are dropped first, and a reached goal is preferred
    // among the rest. For example, given [A archived with photo, B live without photo, C live with
    // photo but not reached, D live, reached, with photo], the result is D. Without D it would be
    // C.
    val goal = goals
        .filter { it.photoRef != null && it.status != GoalStatus.ARCHIVED }
        .let { live -> live.firstOrNull { YearInReview.isReached(it) } ?: live.firstOrNull() }
        ?: return null
    // The filter's null check does not carry out of the lambda, so the reference is checked again
    // here.
    val path = goal.photoRef ?: return null
    // The result is cached per path, including a null from a missing file or a failed load. A
    // failure is therefore not retried until the goal's photo path changes.
    return remember(path) {
        GoalPhotoStore.file(path).takeIf { it.exists() }?.let {
            runCatching { loadImageBitmap(it) }.getOrNull()
        }
    }
}

/**
 * Shows the preview: a title, the captured card, an optional photo toggle and a save button that
 * closes the preview through onDone.
 */
@Composable
private fun YearInReviewShare(
    summary: YearInReview.Summary,
    photo: ImageBitmap?,
    onDone: () -> Unit,
) {
    var showPhoto by remember { mutableStateOf(true) }
    // The drawing modifier below records into this layer, and the save button hands the same layer
    // on.
    val graphicsLayer = rememberGraphicsLayer()
    val scope = rememberCoroutineScope()
    // Both strings are resolved during composition because stringResource is composable and cannot
    // be called inside the launched coroutine.
    val caption = stringResource(
        Res.string.year_caption,
        MoneyFormatting.wholeDollarUnsigned(summary.keptCents),
        summary.year,
    )
    val saveTitle = stringResource(Res.string.year_save_image)

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            stringResource(Res.string.year_sheet_title),
            color = Theme.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )

        Box(
            Modifier
                .drawWithContent {
                    // drawWithContent is the outermost modifier here, so the recording includes
                    // the backdrop and the 4dp padding after it. Drawing the layer back keeps the
                    // on-screen box identical to what gets saved.
                    graphicsLayer.record { this@drawWithContent.drawContent() }
                    drawLayer(graphicsLayer)
                }
                .background(Theme.background)   // theme-matched backdrop behind the card
                .padding(4.dp),
        ) {
            // Turning the photo off passes null, so the saved image drops the photo as well.
            YearInReviewShareCard(summary, if (showPhoto) photo else null)
        }

        // The toggle appears only when a photo exists. Without one, showPhoto stays true but has
        // no effect.
        if (photo != null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 44.dp)
                    .clickable { showPhoto = !showPhoto },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(Res.string.year_show_photo),
                    color = Theme.ink,
                    fontSize = 16.sp,
                    modifier = Modifier.weight(1f),
                )
                // The row click and the switch both change the same state, so the whole row works
                // as the toggle.
                Switch(
                    checked = showPhoto,
                    onCheckedChange = { showPhoto = it },
                    colors = Theme.switchColors,
                )
            }
        }

        // The coroutine runs in a scope tied to this composable, so it is cancelled if the preview
        // leaves composition.
        Button(
            onClick = { scope.launch { saveYearInReviewImage(graphicsLayer, saveTitle, summary, caption, onDone) } },
            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Theme.accent,
                contentColor = Theme.onAccent,
            ),
        ) { Text(stringResource(Res.string.year_save_image)) }

        // This empty box adds a bottom gap on top of the column's 16dp spacing.
        Box(Modifier.padding(bottom = 8.dp))
    }
}

/**
 * Builds the shared card itself: an optional cropped photo, then the kept amount in large type,
 * the diff count, the biggest diff, reached goals and an app footer.
 */
@Composable
private fun YearInReviewShareCard(summary: YearInReview.Summary, photo: ImageBitmap?) {
    // Uses the app's theme tokens.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Theme.surface),
    ) {
        // When present, the photo spans the full width at a fixed 180dp height and is cropped to
        // fit.
        if (photo != null) {
            Image(
                bitmap = photo,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(180.dp),
                contentScale = ContentScale.Crop,
            )
        }
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(Res.string.year_card_label, summary.year),
                    color = Theme.inkSoft,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.2.sp,
                )
                Text(
                    MoneyFormatting.wholeDollarUnsigned(summary.keptCents),
                    color = Theme.accent,
                    style = Theme.hero(48.sp),
                )
                Text(
                    stringResource(Res.string.year_kept),
                    color = Theme.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The singular string takes no argument, and the plural one is formatted with the
                // count.
                Text(
                    if (summary.diffCount == 1) stringResource(Res.string.year_diffs_one)
                    else stringResource(Res.string.year_diffs, summary.diffCount),
                    color = Theme.ink,
                    fontSize = 16.sp,
                )
                // The biggest-diff line is skipped when the summary has none. A label that is
                // blank after trimming, such as "  ", becomes empty and falls back to the
                // unlabeled string.
                summary.biggest?.let { biggest ->
                    val amount = MoneyFormatting.wholeDollarUnsigned(biggest.diffCents)
                    val label = biggest.label?.trim().orEmpty()
                    Text(
                        if (label.isNotEmpty()) stringResource(Res.string.year_biggest_labeled, label, amount)
                        else stringResource(Res.string.year_biggest, amount),
                        color = Theme.ink,
                        fontSize = 16.sp,
                    )
                }
                // The goals line is left out at zero. The count both selects the plural form and
                // fills its placeholder.
                if (summary.goalsReached > 0) {
                    Text(
                        pluralStringResource(
                            Res.plurals.year_goals, summary.goalsReached, summary.goalsReached,
                        ),
                        color = Theme.ink,
                        fontSize = 16.sp,
                    )
                }
            }

            HorizontalDivider(color = Theme.hairline)

            // The footer shows the app name above a fixed line of secondary text.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    stringResource(Res.string.app_name),
                    color = Theme.ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "savings-app.example",
                    color = Theme.inkSoft,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
