/*
 * Draws a centred review prompt with a row of five gold stars above an underlined text link. The
 * stars and the link send clicks through trackedClickable under the same screen and action, and
 * only the target differs: "stars" or "link". The callbacks passed in decide what each click does.
 */
package com.telvovia.desktop.checkout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.checkout_review_link
import com.telvovia.desktop.support.trackedClickable
import org.jetbrains.compose.resources.stringResource

/**
 * This is an opaque ARGB colour (alpha FF) that tints every star; unlike the link text, it does
 * not come from Theme.
 */
private val StarGold = Color(0xFFE3A82B)

// A row of five star buttons above an underlined review link; each click is
// recorded as a tracked "leave_review" action before its callback runs.
@Composable
fun StarsAndReviewLink(onStars: () -> Unit, onLink: () -> Unit) {
    // The link is centred under the star row even though the two differ in width.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The row is 276dp wide: five 52dp boxes plus four 4dp gaps (5×52 + 4×4).
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The repeat index is unused, so every star reports the same target and calls the same
            // onStars. Neither the callback nor tracking can tell which star was clicked.
            repeat(5) {
                // The clickable area is the whole 52dp box, not just the 44dp icon. Clipping comes
                // before click handling, so anything that handling draws is cut to the 10dp
                // corners.
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .pointerHoverIcon(PointerIcon.Hand)
                        .trackedClickable(
                            area = "checkout",
                            button = "leave_review",
                            value = "stars",
                            role = Role.Button,
                            onClick = onStars,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon gives accessibility services no text of its own; only the enclosing
                    // box declares the Button role.
                    Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(44.dp), tint = StarGold)
                }
            }
        }
        // Padding is applied after trackedClickable, so clicks on the padding count too.
        // defaultMinSize keeps the target at least 44dp tall even with short text.
        Box(
            modifier = Modifier
                .defaultMinSize(minHeight = 44.dp)
                .clip(RoundedCornerShape(8.dp))
                .pointerHoverIcon(PointerIcon.Hand)
                .trackedClickable(
                    area = "checkout",
                    button = "leave_review",
                    value = "link",
                    role = Role.Button,
                    onClick = onLink,
                )
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label comes from string resources, and its colour follows Theme.accent rather
            // than StarGold.
            Text(
                stringResource(Res.string.checkout_review_link),
                color = Theme.accent,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                textDecoration = TextDecoration.Underline,
            )
        }
    }
}
