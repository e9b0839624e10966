/*
 * Compose pieces for the upgrade letter: centered letter paragraphs, framed pictures that switch
 * to a dark variant, a goal picture that prefers a supplied photo, and a round portrait.
 * GoalPicture falls back to UpgradePicture, and both go through pictureFrame, so a user photo and
 * the bundled illustration get the same corners and border. Theme colors and the dark-scheme check
 * are read during composition.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.isDark
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.lee_sign_round
import com.telvovia.desktop.generated.resources.upgrade_goals
import com.telvovia.desktop.generated.resources.upgrade_goals_dark
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/** A full-width, centered paragraph of the letter with a looser line height. */
@Composable
fun LetterText(text: String) {
    // fillMaxWidth makes the text box as wide as its parent, so TextAlign.Center centers each line
    // across the whole column rather than within a box that wraps the text; 23.sp on a 16.sp font
    // gives about 1.44 line spacing.
    Text(
        text,
        modifier = Modifier.fillMaxWidth(),
        color = Theme.ink,
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
        lineHeight = 23.sp,
    )
}

/** The rounded, bordered frame shared by the upgrade pictures and the
 *  goal photo. */
@Composable
private fun pictureFrame(): androidx.compose.ui.Modifier {
    // One shape is used for both clip and border so the border follows the rounded corners of the
    // clipped image exactly.
    val shape = RoundedCornerShape(12.dp)
    // The border is inkSoft at 30% alpha, a faint 1.dp outline.
    return androidx.compose.ui.Modifier
        .fillMaxWidth()
        .clip(shape)
        .border(BorderStroke(1.dp, Theme.inkSoft.copy(alpha = 0.3f)), shape)
}

/**
 * The picture beside the goal line: the given photo when there is one,
 * otherwise the bundled goals illustration.
 */
@Composable
fun GoalPicture(photo: ImageBitmap?) {
    // With no photo the bundled illustration is shown instead, so a picture always appears here.
    if (photo != null) {
        // FillWidth scales the photo to the frame's width and keeps its aspect ratio, so the
        // height follows the photo's proportions.
        Image(
            bitmap = photo,
            contentDescription = null,
            modifier = pictureFrame(),
            contentScale = ContentScale.FillWidth,
        )
    } else {
        UpgradePicture(Res.drawable.upgrade_goals, Res.drawable.upgrade_goals_dark)
    }
}

/** Shows [dark] in the dark scheme and [picture] otherwise, inside the picture frame. */
@Composable
fun UpgradePicture(picture: DrawableResource, dark: DrawableResource) {
    // The scheme check picks which resource to load.
    Image(
        painter = painterResource(if (isDark()) dark else picture),
        contentDescription = null,
        modifier = pictureFrame(),
        contentScale = ContentScale.FillWidth,
    )
}

/** The round portrait at the given size, always cropped to a circle. */
@Composable
fun Avatar(size: Dp) {
    // Crop fills the size-by-size box before the circle clip, so a non-square source is trimmed
    // rather than stretched.
    Image(
        painter = painterResource(Res.drawable.lee_sign_round),
        contentDescription = null,
        modifier = androidx.compose.ui.Modifier.size(size).clip(CircleShape),
        contentScale = ContentScale.Crop,
    )
}
