/*
 * Draws the goal tab of a first-run panel: a 300-pt rounded white card that layers a background
 * image and up to two overlay buttons in one Box. Box draws its children in order, so the image
 * comes first and the buttons sit above it. What shows depends on the model's goalPhotoChosen and
 * goalStep and on the caller's saved flag. Clicks go back to the caller through two callbacks and
 * are tagged "panel_2" for tracking.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.example_goal_photo
import com.telvovia.desktop.generated.resources.fr_edit
import com.telvovia.desktop.generated.resources.fr_upload_photo
import kotlin.comparisons.maxOf
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * The two overlays are independent, so when saved is true and goalPhotoChosen is false, the upload
 * pill and the Edit chip show together.
 */
@Composable
private fun GoalsTab(
    model: FirstRunModel,
    bitmap: ImageBitmap?,
    onUploadPhoto: () -> Unit,
    saved: Boolean,
    onEditGoal: () -> Unit,
) {
    // The goal photo region — the upload and "Edit" buttons sit over the photo itself.
    Box(
        Modifier.fillMaxWidth().height(pt(300)).clip(RoundedCornerShape(16.dp))
            .background(Color.White),
    ) {
        // Always a real image underneath — the chosen photo, or the bundled example until one is
        // picked. Fades when no photo is chosen.
        Box(Modifier.fillMaxSize().alpha(if (model.goalPhotoChosen) 1f else 0.3f)) {
            // The image depends only on whether bitmap is null, while the dimming depends on
            // goalPhotoChosen, so a non-null bitmap is still drawn at 0.3 alpha until the model
            // marks the photo chosen.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Crop fills the whole card and cuts off overflow, so the example never leaves
                // empty bands whatever its aspect ratio.
                Image(
                    painter = painterResource(Res.drawable.example_goal_photo),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        // Upload button: a bordered white pill in the centre, shown until a photo is chosen.
        if (!model.goalPhotoChosen) {
            // A 50 percent corner radius rounds the ends fully at any width, and using one shape
            // for border and clip makes the outline match the clickable area.
            val pill = RoundedCornerShape(50)
            // Clip comes before trackedClickable, so clicks are limited to the pill shape. The
            // padding comes after, so it counts as clickable area. maxOf keeps the minimum height
            // at 44dp or more: if pt(40) resolves to 36dp, the height is 44dp.
            Box(
                modifier = Modifier.align(Alignment.Center)
                    .panelSurface(Color.White, 24.dp, model.goalStep == GoalStep.PHOTO)
                    .border(2.dp, Theme.accent, pill)
                    .clip(pill)
                    // Upload button — passes control to the photo picker via onUploadPhoto.
                    .trackedClickable("panel_2", "goal_change_photo", role = Role.Button, onClick = onUploadPhoto)
                    .defaultMinSize(minHeight = maxOf(44.dp, pt(40)))
                    .padding(horizontal = pt(16)),
                contentAlignment = Alignment.Center,
            ) {
                // The label uses the accent colour to match the accent border around the pill.
                Text(
                    stringResource(Res.string.fr_upload_photo),
                    color = Theme.accent,
                    fontSize = ptSp(15),
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        // "Edit" — a small text pill on its own white chip in the top-right corner, shown once a
        // goal is saved.
        if (saved) {
            // The pt(12) padding is applied before clip and clickable, so that inset sits outside
            // the chip and is not clickable. The chip itself is at least 56 by 44 dp.
            Box(
                modifier = Modifier.align(Alignment.TopEnd).padding(pt(12)).clip(CircleShape).background(Color.White)
                    // Edit button — re-opens the goal wizard via onEditGoal.
                    .trackedClickable("panel_2", "goal_edit", role = Role.Button, onClick = onEditGoal)
                    .defaultMinSize(minHeight = 44.dp, minWidth = 56.dp)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label is slightly smaller than the upload label (13 against 15), so the
                // corner chip stays compact.
                Text(
                    stringResource(Res.string.fr_edit),
                    color = Theme.accent,
                    fontSize = ptSp(13),
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}
