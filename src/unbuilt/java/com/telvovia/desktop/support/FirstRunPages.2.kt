/*
 * Renders one notification-style card: an icon beside a text column with a header row (uppercase
 * label and time), a bold title and body text. One animated progress value driven by the shown
 * flag controls both the fade and the vertical slide, so the caller only toggles shown.
 */
package com.telvovia.desktop.support

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.welcome_icon
import org.jetbrains.compose.resources.painterResource

// Notification-style banner that fades in and slides down from above while shown.
@Composable
private fun AlertBanner(title: String,body: String,time: String,shown: Boolean) {
    // Animates toward 1 when shown and back toward 0 when hidden over 450 ms, so hiding plays the
    // same fade and slide in reverse.
    val progress by animateFloatAsState(targetValue = if (shown) 1f else 0f, animationSpec = tween(450), label = "banner")
    val shape = RoundedCornerShape(pt(22f))
    // Maps progress to a vertical shift: 0 gives -56 dp (fully above), 0.5 gives -28 dp, 1 gives 0
    // dp (resting place).
    val offset = ((1f - progress) * -56f).dp
    // Offset comes before shadow and background, so the card's shadow and fill slide with the
    // content. Padding comes last, so it insets the content inside the white fill.
    Row(
        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = pt(110f)).alpha(progress)
            .offset(y = offset).shadow(6.dp, shape, clip = false).background(paperWhite, shape).padding(horizontal = pt(16f), vertical = pt(14f)),
        horizontalArrangement = Arrangement.spacedBy(pt(12f)),
        verticalAlignment = Alignment.Top
    ) {
        // A null content description leaves the icon out of accessibility announcements.
        Image(painterResource(Res.drawable.welcome_icon), null, Modifier.size(pt(40f)).clip(RoundedCornerShape(pt(10f))))
        // Weight gives the text column all width left after the icon and the 12pt gap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(pt(2f))) {
            val all = ptSp(12f)
            // SpaceBetween pins the label to the left edge and the time to the right edge.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("Keep the Diff".uppercase(), color = receiptSoft, fontSize = all, fontWeight = FontWeight.SemiBold)
                Text(time, color = receiptSoft, fontSize = all, fontWeight = FontWeight.SemiBold)
            }
            Text(title, color = receiptInk, fontSize = ptSp(15.8f), fontWeight = FontWeight.Bold)
            Text(body, color = receiptInk, fontSize = ptSp(14f), lineHeight = ptSp(18.2f))
        }
    }
}
