/*
 * The full-width button of the first-run panels and the sync page. A MAIN button is the
 * accent-filled call to action, an ACTION button a quieter surface one with an accent label.
 * A disabled button fades; a selected one (the step the user is on) gets an accent ring.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme

/** The least height of a [PanelButton]; footers keep this much room even with no button. */
val PanelButtonHeight: Dp = 48.dp

/**
 * A panel button labelled [label]. Taps are recorded as [button] in [area] and reach [onClick]
 * only while [enabled].
 */
@Composable
fun PanelButton(
    label: String,
    area: String,
    button: String,
    kind: PanelButtonKind,
    enabled: Boolean = true,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 17.sp,
    vPad: Dp = 12.dp,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    val main = kind == PanelButtonKind.MAIN
    Box(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = PanelButtonHeight)
            // The ring sits outside the clip, so it frames the button rather than being cut off.
            .border(2.dp, if (selected) Theme.accent.copy(alpha = 0.35f) else Color.Transparent, shape)
            .clip(shape)
            .alpha(if (enabled) 1f else 0.45f)
            .background(if (main) Theme.accent else Theme.surface)
            .trackedClickable(area, button, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = vPad),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (main) Theme.onAccent else Theme.accent,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}
