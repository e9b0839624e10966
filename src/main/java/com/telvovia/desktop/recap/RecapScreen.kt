/*
 * Shows the weekly recap as a modal sheet. RecapDialog sizes an overlay from the window height and
 * font scale, then hosts RecapSheet. RecapSheet draws a fixed header, a scrollable receipt card
 * and a bottom action button. The card sits inside a recorded region, and the layer state for that
 * region is passed to the share or save coroutine, so the action works on the card as drawn. The
 * share platform decides which action appears. Results come back as a notice string, shown above
 * the button, that clears itself after four seconds unless the sheet opened with one.
 */
package com.telvovia.desktop.recap

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.adddecision.ModalOverlay
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.action_done
import com.telvovia.desktop.generated.resources.app_name
import com.telvovia.desktop.generated.resources.decision_uncategorized
import com.telvovia.desktop.generated.resources.history_diff_count
import com.telvovia.desktop.generated.resources.home_this_week
import com.telvovia.desktop.generated.resources.plan_goal_closer
import com.telvovia.desktop.generated.resources.recap_formula
import com.telvovia.desktop.generated.resources.recap_premium_upsell
import com.telvovia.desktop.generated.resources.recap_save_as_picture
import com.telvovia.desktop.generated.resources.recap_save_image_dialog_title
import com.telvovia.desktop.generated.resources.recap_save_image_file_name
import com.telvovia.desktop.generated.resources.recap_share_this_week
import com.telvovia.desktop.generated.resources.recap_your_week
import com.telvovia.desktop.generated.resources.week_total_ready
import com.telvovia.desktop.goals.GoalPhotoStore
import com.telvovia.desktop.goals.loadImageBitmap
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.CategoryOption
import com.telvovia.desktop.support.DottedRule
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.ReceiptPaper
import com.telvovia.desktop.support.ReceiptPicture
import com.telvovia.desktop.support.ReceiptPictureArt
import com.telvovia.desktop.support.ShareCard
import com.telvovia.desktop.support.ShareCard.SharePlatform
import com.telvovia.desktop.support.tracked
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.receiptInk
import com.telvovia.desktop.support.receiptSoft
import com.telvovia.domain.Goal
import com.telvovia.domain.GoalStatus
import com.telvovia.domain.Money
import com.telvovia.domain.PeriodTotal
import com.telvovia.domain.WeekKey

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Entry point for the recap overlay. The platform defaults to ShareCard.platform() but can be
 * passed in, which decides whether the sheet shares or saves.
 */
@Composable
fun RecapDialog(
    appModel: AppModel,
    onDismiss: () -> Unit,
    platform: SharePlatform = ShareCard.platform(),
) {
    val density = LocalDensity.current
    // Converts the window's container height from pixels to dp with the current density, so the
    // limit below is in the same units as the layout.
    val screenHeight = with(density) { LocalWindowInfo.current.containerSize.height.toDp() }
    // Leaves a 48dp margin but never goes below 320dp. For example, a 700dp window gives 652dp and
    // a 300dp window gives 320dp. A reported height of zero means no usable size, so a fixed 820dp
    // is used instead.
    val maxHeight = if (screenHeight > 0.dp) (screenHeight - 48.dp).coerceAtLeast(320.dp) else 820.dp
    // The width grows with the font scale so that enlarged text does not squeeze the card. The
    // height cap is handed down to RecapSheet rather than applied here.
    ModalOverlay(
        onDismiss = onDismiss,
        maxWidth = recapSheetWidth(density.fontScale),
    ) {
        RecapSheet(
            appModel = appModel,
            onDismiss = onDismiss,
            maxHeight = maxHeight,
            platform = platform,
        )
    }
}

/**
 * Returns the overlay width. Font scales below 1 are treated as 1, so small text never narrows the
 * sheet below 440dp. For example, 1.3 gives 572dp, and 2.0 would give 880dp but is capped at
 * 720dp.
 */
internal fun recapSheetWidth(fontScale: Float): Dp {
    val scale = fontScale.coerceAtLeast(1f)
    return (440f * scale).coerceAtMost(720f).dp
}

/**
 * Sheet content, usable inside or outside the dialog. A non-null initialNotice is shown at once
 * and disables the automatic clearing of notices.
 */
@Composable
fun RecapSheet(
    appModel: AppModel,
    onDismiss: () -> Unit,
    maxHeight: Dp,
    platform: SharePlatform,
    initialNotice: String? = null,
) {
    // Tied to this composition, so a share or save still running when the sheet leaves the screen
    // is cancelled with it.
    val scope = rememberCoroutineScope()
    val total = appModel.currentWeekTotal
    // The same layer state is given to the recording modifier and to both export calls; that is
    // how the export reaches the drawn card.
    val captureState = ShareCard.rememberLayer()
    val density = LocalDensity.current
    val noticeState = remember { mutableStateOf(initialNotice) }
    var notice by noticeState
    // Keyed on notice, so each new message restarts the effect, cancels any earlier delay and gets
    // its full four seconds. Clearing to null restarts it once more, and the null check then ends
    // it.
    LaunchedEffect(notice) {
        if (notice != null && initialNotice == null) {
            delay(4_000)
            notice = null
        }
    }

    // The cap bounds the whole sheet. The inner weight with fill set to false lets the middle
    // column shrink and scroll only when content overflows, while the header and the action column
    // keep their natural height.
    Column(modifier = Modifier.heightIn(max = maxHeight)) {
        RecapHeader(onDone = onDismiss)

        // Only the middle section scrolls; the title and primary action stay visible.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The recording modifier comes first in the chain, so the theme background and the 4dp
            // padding after it fall inside the recorded area and become the image's margin.
            Box(
                modifier = Modifier
                    .then(ShareCard.recording(captureState))
                    .background(Theme.background)
                    .padding(4.dp),
            ) {
                // Picks the first active goal, otherwise the first goal of any status. With no
                // goals it passes null and the card leaves out the photo block.
                RecapCard(
                    total = total,
                    showsCategories = appModel.capabilities.allowsCategories,
                    goal = appModel.goals.firstOrNull { it.status == GoalStatus.ACTIVE }
                        ?: appModel.goals.firstOrNull(),
                )
            }

            // Appears only when the recap archive capability is off, and it scrolls along with the
            // card.
            if (!appModel.capabilities.allowsRecapArchive) {
                Text(
                    stringResource(Res.string.recap_premium_upsell),
                    modifier = Modifier.fillMaxWidth(),
                    color = Theme.inkSoft,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Placed above the button so messages from the export calls appear next to the control
            // that caused them.
            notice?.let { RecapNotice(it) }
            // Resolved here because stringResource is composable and cannot be called inside the
            // launched coroutine.
            val saveFileName = stringResource(Res.string.recap_save_image_file_name)
            val saveDialogTitle = stringResource(Res.string.recap_save_image_dialog_title)
            // Only the Linux clipboard platform shares the image. Every other platform saves it as
            // a file, using the name and dialog title resolved above.
            val shareImage = platform == SharePlatform.LINUX_CLIPBOARD
            val onClick = if (shareImage) {
                // Remembered so that the handler stays the same across recompositions. The notice
                // callback writes back into the sheet's state, so a result message set from the
                // coroutine triggers the auto-clear effect.
                val share = remember(scope, captureState) {
                    {
                        scope.launch {
                            copyPictureToNotice(captureState, noticeState)
                        }
                    }
                }
                // Wraps the handler with the "recap" screen and an action label, and the result
                // becomes the button's onClick.
                tracked("recap", "share") { share() }
            } else {
                // The keys include both strings, so a locale change rebuilds the handler with the
                // new file name and title.
                val save = remember(scope, captureState, saveFileName, saveDialogTitle) {
                    {
                        scope.launch {
                            saveAsPngToNotice(captureState, saveFileName, saveDialogTitle, noticeState)
                        }
                    }
                }
                tracked("recap", "save_image") { save() }
            }
            // Disabled while the week has no decisions, so an empty card cannot be exported. The
            // 48dp minimum height keeps a comfortable target.
            Button(
                onClick = onClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 48.dp),
                enabled = total.decisionCount > 0,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Theme.accent,
                    contentColor = Theme.onAccent,
                ),
            ) {
                // Sized from 18sp converted to dp, so the icon scales with the font scale together
                // with the label beside it.
                Icon(
                    Icons.Filled.IosShare,
                    contentDescription = null,
                    modifier = Modifier.size(with(density) { 18.sp.toDp() }),
                )
                Spacer(Modifier.width(8.dp))
                // The label follows the same platform check as the handler, so the text always
                // names the action that will actually run.
                Text(
                    stringResource(
                        if (shareImage) {
                            Res.string.recap_share_this_week
                        } else {
                            Res.string.recap_save_as_picture
                        },
                    ),
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * The title is centred across the full width, and the Done pill is pinned to the end of the same
 * box, so the two overlap unless the title is padded.
 */
@Composable
private fun RecapHeader(onDone: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .heightIn(min = 44.dp),
    ) {
        // The horizontal padding of 76dp times the font scale (at least 1) keeps the centred title
        // clear of the Done pill on both sides. At a scale of 1.5 it is 114dp each side.
        Text(
            stringResource(Res.string.recap_your_week),
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = (76f * LocalDensity.current.fontScale.coerceAtLeast(1f)).dp),
            color = Theme.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
        )
        // RoundedCornerShape(50) means 50 percent corners, which gives a capsule. The 44dp minimum
        // keeps the pill tappable, and the click is recorded as the "done" action.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)
                .clip(RoundedCornerShape(50))
                .background(Theme.surface)
                .border(BorderStroke(1.dp, Theme.inkSoft.copy(alpha = 0.25f)), RoundedCornerShape(50))
                .trackedClickable(area = "recap", button = "done", role = Role.Button, onClick = onDone)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                stringResource(Res.string.action_done),
                color = Theme.accent,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Dark capsule banner with a check icon, used for results from sharing or saving.
 */
@Composable
private fun RecapNotice(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(Color(0xFF1F2B25))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Icon(
            Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF3DBE8B),
        )
        Spacer(Modifier.width(8.dp))
        // The weight with fill set to false lets long messages wrap inside the row, while short
        // ones stay at their own width, centred with the icon.
        Text(
            text,
            modifier = Modifier.weight(1f, fill = false),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Receipt-paper card: the goal photo, an optional category breakdown and a
 * stamped weekly total. Also the image that is shared or saved from the recap.
 */
@Composable
fun RecapCard(total: PeriodTotal<WeekKey>, showsCategories: Boolean, goal: Goal? = null) {
    // Keeps only categories with a positive diff, largest first. For example, 1200, 0 and 450
    // cents become 1200 and 450, and zero or negative rows are never listed.
    val shown = total.byCategory.filter { it.diffCents > Money.zero }.sortedByDescending { it.diffCents }
    // Keyed on the photo reference, so the file is read once per reference and not on every
    // recomposition. runCatching turns any load failure into null, which leaves the plain tinted
    // frame.
    val goalPhoto = remember(goal?.photoRef) {
        goal?.photoRef?.let { runCatching { loadImageBitmap(GoalPhotoStore.file(it)) }.getOrNull() }
    }
    ReceiptPaper(stringResource(Res.string.home_this_week)) {
        // Photo frame and goal sentence. Both are omitted entirely when no goal was passed in.
        if (goal != null) {
            // Polaroid of the goal photo and the goal line.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .rotate(-2f)
                    .shadow(3.dp)
                    .background(Color.White)
                    .padding(start = 6.dp, end = 6.dp, top = 6.dp, bottom = 18.dp),
            ) {
                // A fixed 150 by 104 frame with a flat fill. Cropping makes a photo of any aspect
                // ratio cover the whole frame.
                Box(
                    modifier = Modifier
                        .size(width = 150.dp, height = 104.dp)
                        .background(Color(0xFFC9D8C8)),
                    contentAlignment = Alignment.Center,
                ) {
                    goalPhoto?.let {
                        Image(
                            bitmap = it,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Formats the goal's allocated cents into the money string and fills it, together with
            // the goal name, into the plan_goal_closer text.
            Text(
                stringResource(
                    Res.string.plan_goal_closer,
                    MoneyFormatting.string(goal.allocatedCents),
                    goal.name,
                ),
                modifier = Modifier.fillMaxWidth(),
                color = receiptInk,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Serif,
                textAlign = TextAlign.Center,
            )
        }
        // Drawn only when the categories capability is on and at least one category has a positive
        // diff. Otherwise the card goes straight to the total.
        if (showsCategories && shown.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            DottedRule()
            // Each category key is mapped to a picture, and any key not listed falls back to
            // OTHER, so new categories still get a tile.
            shown.forEach { cat ->
                val art = when (cat.categoryKey) {
                    "coffee" -> ReceiptPicture.COFFEE
                    "dining" -> ReceiptPicture.DINING
                    "shopping" -> ReceiptPicture.SHOPPING
                    "entertainment" -> ReceiptPicture.FUN
                    "transportation" -> ReceiptPicture.RIDES
                    else -> ReceiptPicture.OTHER
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(art.tile),
                        contentAlignment = Alignment.Center,
                    ) {
                        ReceiptPictureArt(art, Modifier.size(26.dp))
                    }
                    // A key with no known display name falls back to the localized "uncategorized"
                    // label.
                    Text(
                        CategoryOption.displayName(cat.categoryKey)
                            ?: stringResource(Res.string.decision_uncategorized),
                        Modifier.weight(1f),
                        color = receiptInk,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        MoneyFormatting.string(cat.diffCents),
                        color = receiptGreen,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        DottedRule()
        Spacer(Modifier.height(12.dp))
        // MoneyFormatting chooses between the formatted weekly total and the week_total_ready
        // label passed in. The tilted, bordered text gives it the look of a stamp.
        Text(
            MoneyFormatting.weekTotalOrReady(
                money = total.diffCents,
                ready = stringResource(Res.string.week_total_ready),
            ),
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .rotate(-3f)
                .border(BorderStroke(2.dp, receiptGreen), RoundedCornerShape(6.dp))
                .padding(horizontal = 12.dp, vertical = 2.dp),
            color = receiptGreen,
            fontSize = 40.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
        )
        Spacer(Modifier.height(10.dp))
        // The count is passed twice: once to pick the plural form and once as the number placed in
        // the text.
        Text(
            pluralStringResource(
                Res.plurals.history_diff_count,
                total.decisionCount,
                total.decisionCount,
            ),
            modifier = Modifier.fillMaxWidth(),
            color = receiptInk,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // Small explanatory line under the count, in the softer receipt colour.
        Text(
            stringResource(Res.string.recap_formula),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            color = receiptSoft,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
        // Footer with the app name, so a shared or saved image carries it.
        Text(
            stringResource(Res.string.app_name),
            modifier = Modifier.fillMaxWidth(),
            color = receiptInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
        )
    }
}
