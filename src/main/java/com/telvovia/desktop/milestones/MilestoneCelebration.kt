/*
 * Lists reached milestones on the home screen and runs a share dialog for one chosen milestone.
 * The card hands the tapped entry to its onShare callback, and the caller decides whether to open
 * MilestoneShareDialog with it. The dialog keeps three pieces of state: the show-amount toggle,
 * the editable caption and a status message. The preview card is drawn inside a Box recorded into
 * a graphics layer, and the save button passes that same layer to saveShareImage, so the saved
 * image is whatever the preview last drew. Copy caption puts the current caption text on the
 * clipboard.
 */
package com.telvovia.desktop.milestones

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.adddecision.ModalOverlay
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.action_close
import com.telvovia.desktop.generated.resources.app_name
import com.telvovia.desktop.generated.resources.milestone_badge
import com.telvovia.desktop.generated.resources.milestone_caption_copied
import com.telvovia.desktop.generated.resources.milestone_copy_caption
import com.telvovia.desktop.generated.resources.milestone_hidden_headline
import com.telvovia.desktop.generated.resources.milestone_save_image
import com.telvovia.desktop.generated.resources.milestone_save_image_dialog_title
import com.telvovia.desktop.generated.resources.milestone_save_image_file_name
import com.telvovia.desktop.generated.resources.milestone_share_action
import com.telvovia.desktop.generated.resources.milestone_share_title
import com.telvovia.desktop.generated.resources.milestone_show_amount
import com.telvovia.desktop.support.MirroredSwitch
import com.telvovia.desktop.support.ShareCard
import com.telvovia.domain.MilestoneTimeline

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

/**
 * Home-screen card listing the reached milestones, each with a share button.
 * Renders nothing when [entries] is empty.
 */
@Composable
fun MilestoneCelebrationCard(
    entries: List<MilestoneTimeline.Entry>,
    onShare: (MilestoneTimeline.Entry) -> Unit,
) {
    // Returning before any layout means an empty list produces no card at all, so callers need not
    // check for emptiness themselves.
    if (entries.isEmpty()) return
    Column(
        modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)).background(Theme.surface).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            stringResource(Res.string.milestone_badge),
            color = Theme.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp,
        )
        // One row per entry, in list order; duplicate entries are drawn as separate rows.
        entries.forEach { entry ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    MilestoneWording.headline(entry.milestone.kind),
                    color = Theme.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                )
                // The whole entry is passed back rather than an index, so the callback works even
                // if the list changes order.
                TextButton(onClick = { onShare(entry) }) {
                    Text(stringResource(Res.string.milestone_share_action), color = Theme.accent, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Share preview: the card that will be saved, with a show-amount toggle
 * (default on) that also switches the caption. Save image writes the captured
 * card; Copy caption puts the caption on the clipboard.
 */
@Composable
fun MilestoneShareDialog(entry: MilestoneTimeline.Entry, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The toggle starts on, and remember keeps its value across recompositions while the dialog
    // stays open.
    var showAmount by remember { mutableStateOf(true) }
    // Both captions are rebuilt from the milestone kind on each recomposition; the toggle only
    // chooses between them.
    val captionWithAmount = MilestoneWording.defaultCaption(entry.milestone.kind, true)
    val captionWithoutAmount = MilestoneWording.defaultCaption(entry.milestone.kind, false)
    // Remembered without a key, so the caption keeps its first value even if entry later changes
    // while the dialog stays open.
    var caption by remember { mutableStateOf(captionWithAmount) }
    // The MutableState object is kept in its own variable so it can be passed as a whole to
    // saveShareImage; status below delegates to the same object, so the save path and the copy
    // button share one message slot.
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState
    // The same layer instance links the recording modifier on the preview to the save action.
    val layer = ShareCard.rememberLayer()
    // stringResource is composable and cannot be called inside onClick or a coroutine, so these
    // strings are resolved here and captured by the lambdas.
    val saveImageFileName = stringResource(Res.string.milestone_save_image_file_name)
    val saveDialogTitle = stringResource(Res.string.milestone_save_image_dialog_title)
    val captionCopiedMessage = stringResource(Res.string.milestone_caption_copied)

    ModalOverlay(onDismiss = onDismiss) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(stringResource(Res.string.milestone_share_title), color = Theme.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)

            // What gets captured: the card, recorded into the graphics layer.
            Box(
                modifier = Modifier.then(ShareCard.recording(layer)).background(Theme.background).padding(4.dp),
            ) {
                // The preview reads showAmount, so the captured image follows the toggle.
                MilestoneShareCard(entry, showAmount)
            }

            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .clickable {
                        // Only this row's click handler changes showAmount; the switch below is
                        // given just the checked value to display.
                        showAmount = !showAmount
                        // Flipping replaces the caption outright: with the toggle on and an edited
                        // caption, one tap sets showAmount to false and the caption to
                        // captionWithoutAmount, discarding the edit.
                        caption = if (showAmount) captionWithAmount else captionWithoutAmount
                    }
                    .defaultMinSize(minHeight = 44.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(Res.string.milestone_show_amount), color = Theme.ink, fontSize = 15.sp)
                MirroredSwitch(
                    checked = showAmount,
                    colors = Theme.switchColors,
                )
            }

            // Edits change only the caption text; the captured card never shows the caption.
            OutlinedTextField(
                value = caption,
                onValueChange = { caption = it },
                modifier = Modifier.fillMaxWidth(),
                minLines = 2,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Theme.ink, unfocusedTextColor = Theme.ink,
                    focusedBorderColor = Theme.accent, unfocusedBorderColor = Theme.hairline,
                ),
            )

            // The save runs in a coroutine from the dialog's composition scope, so the click
            // returns immediately and the work is bound to that scope.
            OutlinedButton(
                onClick = {
                    scope.launch { saveShareImage(layer, saveImageFileName, saveDialogTitle, statusState) }
                },
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Theme.accent),
            ) { Text(stringResource(Res.string.milestone_save_image), fontWeight = FontWeight.SemiBold) }

            // Copies the caption as it currently reads, including any edits, then reports success
            // through the shared status slot.
            Button(
                onClick = {
                    ShareCard.copyToClipboard(caption)
                    status = captionCopiedMessage
                },
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
            ) { Text(stringResource(Res.string.milestone_copy_caption), fontWeight = FontWeight.SemiBold) }

            // The status line appears only after a message has been set, and each new message
            // replaces the previous one.
            status?.let { Text(it, color = Theme.inkSoft, fontSize = 13.sp) }

            // Close calls the same onDismiss given to the overlay, so both ways of leaving behave
            // alike.
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(Res.string.action_close))
            }
        }
    }
}

/**
 * Draws the image content: a badge, a large serif headline and the app name on a sage background.
 * When showAmount is false, the milestone headline is swapped for the hidden-headline string, so
 * the saved image no longer carries the milestone wording.
 */
@Composable
private fun MilestoneShareCard(entry: MilestoneTimeline.Entry, showAmount: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Theme.sage).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            stringResource(Res.string.milestone_badge),
            color = Theme.inkSoftOnSage, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp,
        )
        // With the amount hidden, the headline is replaced by neutral copy.
        Text(
            text = if (showAmount) MilestoneWording.headline(entry.milestone.kind)
            else stringResource(Res.string.milestone_hidden_headline),
            color = Theme.accent, fontSize = 34.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif,
        )
        // The app name sits at the bottom of the card and appears whether or not the amount is
        // shown.
        Text(stringResource(Res.string.app_name), color = Theme.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
