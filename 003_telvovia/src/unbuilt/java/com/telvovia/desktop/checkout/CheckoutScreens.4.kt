/*
 * Lays out a full-width text link in two layers: the outer box takes clicks, tracking labels and
 * the hand cursor across the whole row, while the inner box tints only the area around the text
 * when hovered.
 */
package com.telvovia.desktop.checkout

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.trackedClickable

// A clickable text row that highlights on hover and shows its text in the accent colour.
@Composable
fun TextLinkRow(
    text: String,
    area: String,
    button: String,
    onClick: () -> Unit,
    fontSize: TextUnit = 15.sp,
    weight: FontWeight? = null,
    modifier: Modifier = Modifier,
) {
    // remember keeps one interaction source across recompositions; it is given to
    // trackedClickable, and the hover flag below reads from that same source.
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    // The whole row is the click target, at least 44dp tall even for one short line, and the text
    // is centred inside it.
    Box(
        modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 44.dp)
            .trackedClickable(
                area, button, null, hover, true, onClick,
            )
            .pointerHoverIcon(PointerIcon.Hand),
        contentAlignment = Alignment.Center,
    ) {
        // Clip comes before background so the tint is rounded, and padding comes after it so the
        // 14dp by 8dp margin is tinted too; at 0.12 alpha the accent stays faint behind the
        // accent-coloured text.
        Box(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(if (hovered) Theme.accent.copy(0.12f) else Color.Transparent)
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            // A null weight leaves the Text default weight in place.
            Text(text, fontSize = fontSize, fontWeight = weight, color = Theme.accent,
                textAlign = TextAlign.Center)
        }
    }
}
