/*
 * Shows a sheet for editing the first-run goal. The name and target text are copied from the model
 * into local state and edited there. The goal photo, or a bundled example image when there is
 * none, can be tapped to ask the caller for a new photo. The edit fields sit inside a ReceiptPaper
 * block. Save is enabled only for a usable name and target and passes the local state to saveGoal,
 * while Cancel only calls onDismiss.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.example_goal_photo
import com.telvovia.desktop.generated.resources.first_run_cancel
import com.telvovia.desktop.generated.resources.fr_change_photo
import com.telvovia.desktop.generated.resources.fr_edit_goal_title
import com.telvovia.desktop.generated.resources.fr_save_goal
import com.telvovia.domain.Money
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

@Composable
private fun goalEditSheet(model: FirstRunModel, onChangePhoto: () -> Unit, onDismiss: () -> Unit) {
    // The initial value is read only on first composition, so later changes to model.goalName do
    // not overwrite what the user is typing while the sheet stays shown.
    val editName   = remember { mutableStateOf(model.goalName) }
    val editTarget = remember { mutableStateOf(model.goalTargetText) }
    // Created here and handed only to goalEditContent, which shares one requester across
    // recompositions through remember.
    val editFocus  = remember { FocusRequester() }
    // Keyed on ref, so the bitmap is rebuilt only when the photo reference changes; a null
    // reference leaves photo null and selects the fallback image below.
    val photo      = model.goalPhotoRef?.let { ref -> remember(ref) { desktopGoalBitmap(ref) } }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(Res.string.fr_edit_goal_title),
            color = Theme.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
        )

        // goal photo hero image plus a text button to swap it.
        Box(
            Modifier
                .fillMaxWidth()
                .height(170.dp)
                .clip(RoundedCornerShape(12.dp))
                .trackedClickable("goal_and_diff", "goal_change_photo", onClick = onChangePhoto),
        ) {
            // Image returns Unit, so the elvis branch runs only when photo is null, never after a
            // real photo was drawn.
            photo?.let {
                Image(
                    it, contentDescription = null, modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } ?: Image(
                painterResource(Res.drawable.example_goal_photo),
                contentDescription = null, modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Calls the same handler with the same two identifiers as the image box, so tapping the
        // picture or this label behaves the same; the minimum height keeps the tap target at least
        // 44dp tall.
        Text(
            text = stringResource(Res.string.fr_change_photo),
            modifier = Modifier
                .trackedClickable("goal_and_diff", "goal_change_photo", onClick = onChangePhoto)
                .defaultMinSize(minHeight = 44.dp)
                .padding(8.dp),
            color = Theme.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        )

        ReceiptPaper(null) {
            goalEditContent(editName, editFocus, model, editTarget, this)
        }

        // Only a strictly positive amount counts as a valid target.
        val newTarget = Money.parsing(editTarget.value, MoneyFormatting.minorUnitDigits, MoneyFormatting.groupingMark)
            ?.takeIf { it > Money.zero }
        val saveLabel = stringResource(Res.string.fr_save_goal)
        // For example, a name of "  " trims to empty and a target of "0" is filtered out as not
        // above zero, and either case disables the button. The lambda uses newTarget as computed
        // in the latest composition.
        PanelButton(
            saveLabel,
            "goal_and_diff",
            "goal_edit_save",
            PanelButtonKind.ACTION,
            enabled = editName.value.trim().isNotEmpty() && newTarget != null,
        ) { saveGoal(model, onDismiss, editName, editTarget, this, newTarget) }

        // Cancel only calls onDismiss, so the edited name and target are never passed to saveGoal
        // on this path.
        TextButton(
            tracked("goal_and_diff", "goal_edit_cancel") { onDismiss() },
            Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 48.dp)
        ) { Text(stringResource(Res.string.first_run_cancel)) }
    }
}
