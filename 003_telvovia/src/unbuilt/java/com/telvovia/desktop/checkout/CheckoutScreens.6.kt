/*
 * Renders one full-width, rounded, clickable bar with a localized label, passing clicks to the
 * caller's onClick through trackedClickable; the caller's modifier is applied first, outside the
 * bar's own sizing and styling.
 */
package com.telvovia.desktop.checkout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.isDark
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_maybe_later
import com.telvovia.desktop.support.trackedClickable
import org.jetbrains.compose.resources.stringResource

/**
 * Full-width "Maybe later" button for the checkout screens.
 *
 * Colours follow the current theme's dark or light scheme; clicks are tracked
 * as "checkout" / "maybe_later".
 */
@Composable
fun MaybeLaterBar(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Read on each composition; both colours below are chosen from this one flag.
    val dark = isDark()
    // fg and bg switch on the same flag, so the text colour always belongs to the same scheme as
    // the fill.
    val fg = if (dark) Color(0xFFF0B070) else Color(0xFFB45309)
    val bg = if (dark) Color(0xFF3A2C16) else Color(0xFFFCE5C6)
    // Order matters: clip precedes background and the click handler, so the fill and press
    // indication stay inside the rounded corners, and padding comes last, so its inset lies within
    // the clickable area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .trackedClickable("checkout", "maybe_later", role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Box alignment centres the text block and TextAlign centres each wrapped line.
        Text(
            stringResource(Res.string.fr_maybe_later),
            color = fg, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
