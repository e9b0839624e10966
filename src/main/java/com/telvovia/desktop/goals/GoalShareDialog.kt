/*
 * Shows a modal for sharing a saving goal and wires its two actions to a single card and a single
 * caption. GoalShareDialog keeps the dialog state: the amount toggle, the caption edits and one
 * status message. It draws GoalShareCard inside a Box that records into a ShareCard layer. The
 * save button hands that same layer to shareGoalImage in a coroutine. The copy button sends the
 * current caption, plus a site link, to the clipboard. GoalShareCard draws only from the goal, the
 * percent and the toggle, so changing the toggle redraws the content that gets recorded.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import com.telvovia.desktop.Theme
import com.telvovia.desktop.adddecision.ModalOverlay
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.action_done
import com.telvovia.desktop.generated.resources.goal_share_caption
import com.telvovia.desktop.generated.resources.goal_share_save_image_file_name
import com.telvovia.desktop.generated.resources.goal_share_save_image_dialog_title
import com.telvovia.desktop.generated.resources.goal_share_card_of_the_way
import com.telvovia.desktop.generated.resources.goal_share_card_kept
import com.telvovia.desktop.generated.resources.goal_share_title
import com.telvovia.desktop.generated.resources.goal_share_note
import com.telvovia.desktop.generated.resources.goal_share_caption_label
import com.telvovia.desktop.generated.resources.goal_share_caption_hint
import com.telvovia.desktop.generated.resources.goals_of_target
import com.telvovia.desktop.generated.resources.milestone_caption_copied
import com.telvovia.desktop.generated.resources.milestone_copy_caption
import com.telvovia.desktop.generated.resources.milestone_share_image
import com.telvovia.desktop.generated.resources.milestone_show_amount
import com.telvovia.desktop.support.MirroredSwitch
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.ShareCard
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.receiptInk
import com.telvovia.desktop.support.receiptSheetColor
import com.telvovia.desktop.support.receiptSoft
import com.telvovia.desktop.support.tracked
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.desktop.support.WebsiteLink
import com.telvovia.domain.Goal
import com.telvovia.domain.GoalProgress
import java.text.NumberFormat
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Dialog for sharing a saving goal: a card with the goal photo, name and progress that can
 * be saved as an image, plus an editable caption that can be copied. The amount on the card
 * can be hidden, in which case only the percent is shown.
 */
@Composable
fun GoalShareDialog(goal: Goal, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // percent is an Int used on a 0–100 scale, and it is divided by 100 wherever it is displayed.
    // For example, 42 becomes 0.42, which the percent NumberFormat prints as 42% in an English
    // locale; the progress track gets 0.42f.
    val percent = GoalProgress.percentComplete(goal.allocatedCents, goal.targetCents)
    var showAmount by remember { mutableStateOf(true) }
    // Null means the caption has not been edited, so currentCaption follows defaultCaption. Once
    // the user types, the typed text wins. Clearing the field stores an empty string, not null, so
    // the default does not come back.
    var caption by remember { mutableStateOf<String?>(null) }
    // Default caption: the formatted percent and the goal name.
    val defaultCaption = stringResource(
        Res.string.goal_share_caption,
        NumberFormat.getPercentInstance().format(percent / 100.0),
        goal.name,
    )
    val currentCaption = caption ?: defaultCaption
    // The status is kept as a MutableState object rather than a delegated var so it can be passed
    // to shareGoalImage, which runs in a coroutine. The save and copy actions share this one
    // message slot.
    val status = remember { mutableStateOf<String?>(null) }
    // This is the same layer that the Box below records into and that the save action reads. Both
    // must use this one remembered instance.
    val layer = ShareCard.rememberLayer()
    // These strings are resolved during composition because stringResource is composable. It
    // cannot be called from the click lambdas or the launched coroutine, so those capture the
    // resolved values.
    val fileName = stringResource(Res.string.goal_share_save_image_file_name)
    val saveTitle = stringResource(Res.string.goal_share_save_image_dialog_title)
    val copiedMsg = stringResource(Res.string.milestone_caption_copied)

    ModalOverlay(onDismiss = onDismiss) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // weight(1f) gives this scrolling part whatever height is left. The buttons and status
            // line below therefore stay on screen while a long caption or a large photo scrolls.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(stringResource(Res.string.goal_share_title), color = Theme.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)

                // Modifiers apply from the outside in, so the recording sits outside the
                // background and padding. The recorded area is the card together with its 4dp
                // themed margin.
                Box(
                    modifier = Modifier
                        .then(ShareCard.recording(layer))
                        .background(Theme.background)
                        .padding(4.dp),
                ) {
                    GoalShareCard(goal, percent, showAmount)
                }

                // The whole row takes clicks. The tracked value is the state being switched to:
                // while the amount is shown, a click logs "off".
                val toggleRowModifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .trackedClickable(
                        "goal_share",
                        "toggle_share_amount",
                        if (showAmount) "off" else "on",
                    ) { showAmount = !showAmount }
                    .defaultMinSize(minHeight = 44.dp)
                Row(
                    modifier = toggleRowModifier,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(Res.string.milestone_show_amount), modifier = Modifier.weight(1f), color = Theme.ink, fontSize = 15.sp)
                    // The switch only shows showAmount. Toggling happens through the row's click
                    // handler above.
                    MirroredSwitch(checked = showAmount, colors = Theme.switchColors)
                }
                Text(stringResource(Res.string.goal_share_note), color = Theme.inkSoft, fontSize = 13.sp)

                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(stringResource(Res.string.goal_share_caption_label), color = Theme.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(Res.string.goal_share_caption_hint), color = Theme.inkSoft, fontSize = 13.sp)
                }
                // The field shows currentCaption, so before any edit it displays the default
                // caption. The first keystroke stores the full text in caption.
                OutlinedTextField(
                    value = currentCaption,
                    onValueChange = { caption = it },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Theme.ink, unfocusedTextColor = Theme.ink,
                        focusedBorderColor = Theme.accent, unfocusedBorderColor = Theme.hairline,
                    ),
                )
            }

            // The work runs in the dialog's remembered scope, so it is cancelled if the dialog
            // leaves composition. The strings and status it needs were captured above.
            Button(
                onClick = tracked("goal_share", "save_image") { scope.launch { saveGoalShareCard(layer, fileName, saveTitle, status) } },
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
            ) { Text(stringResource(Res.string.milestone_share_image)) }
            OutlinedButton(
                onClick = tracked("goal_share", "copy_caption") {
                    // This copies whatever currentCaption holds right now, edited or default. A
                    // single space separates it from the goal link.
                    ShareCard.copyToClipboard(currentCaption + " " + WebsiteLink.visit("goal"))
                    // This replaces any earlier message, such as one set by the save action,
                    // because there is only one status line.
                    status.value = copiedMsg
                },
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Theme.accent),
            ) { Text(stringResource(Res.string.milestone_copy_caption)) }
            // Nothing is shown until one of the actions sets a message.
            status.value?.let { Text(it, color = Theme.inkSoft, fontSize = 13.sp) }
            // This button is logged as "cancel" and only calls onDismiss. It does not save or copy
            // anything.
            TextButton(
                onClick = tracked("goal_share", "cancel") { onDismiss() },
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
            ) { Text(stringResource(Res.string.action_done)) }
        }
    }
}

/**
 * Draws the shareable card. It uses the goal photo if one can be loaded, then the name, a progress
 * track, and either the amounts or the percent, depending on showAmount.
 */
@Composable
private fun GoalShareCard(goal: Goal, percent: Int, showAmount: Boolean) {
    val photoRef = goal.photoRef
    // The photo is keyed on photoRef, so the file is read again only when the reference changes. A
    // null reference, a missing file or a failed load all give null.
    val photo = remember(photoRef) {
        photoRef?.let { GoalPhotoStore.file(it).takeIf { f -> f.exists() }?.let { f -> runCatching { loadImageBitmap(f) }.getOrNull() } }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(receiptSheetColor)
            .border(0.5.dp, Theme.hairline, RoundedCornerShape(20.dp))
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // With no photo, the card starts directly with the name, and spacing stays even.
        if (photo != null) {
            Image(bitmap = photo, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(190.dp).clip(RoundedCornerShape(10.dp)))
        }
        Text(goal.name, color = receiptInk, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, textAlign = TextAlign.Center)
        // The fraction uses the same percent as the caption, so the bar and the text cannot
        // disagree; 75 becomes 0.75f.
        GoalProgressTrack(fraction = percent / 100f, trackColor = receiptSoft.copy(alpha = 0.25f))
        // The text shows the allocated amount followed by the localized "of target" phrase, both
        // formatted from cents by MoneyFormatting.
        if (showAmount) {
            val amount = "${MoneyFormatting.string(goal.allocatedCents)} " +
                stringResource(Res.string.goals_of_target, MoneyFormatting.string(goal.targetCents))
            Text(amount, color = receiptGreen, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        } else {
            // When amounts are hidden, only the percent is shown, formatted the same way as in the
            // default caption.
            Text(
                stringResource(Res.string.goal_share_card_of_the_way, NumberFormat.getPercentInstance().format(percent / 100.0)),
                color = receiptGreen, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            )
        }
        Text(stringResource(Res.string.goal_share_card_kept), color = receiptSoft, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}
