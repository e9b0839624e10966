/*
 * Composables for the checkout email block: a "Maybe later" bar and a send button. The button is a
 * full-width rounded box whose fill, text color and click handling all follow one enabled flag,
 * and it hands the "checkout" and "send_install_link" pair to trackedClickable along with onSend.
 */
package com.telvovia.desktop.checkout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.trackedClickable

// Reads the link row's hover state.
private fun textLinkRowHovered(hovered: State<Boolean>): Boolean = hovered.value

/**
 * "Maybe later" bar shown inside the checkout email block.
 */
@Composable
private fun checkoutEmailLater(later: () -> Unit) { MaybeLaterBar(later) }

/** Send button of the checkout email block. */
@Composable
private fun checkoutEmailSendButton(onSend: () -> Unit, label: String, enabled: Boolean) {
    // Modifier order matters here: clip comes before background so the fill gets rounded corners,
    // and padding comes after trackedClickable so the padded area stays clickable. The 52dp
    // minimum height lets the box grow when the label wraps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) Theme.accent else Theme.hairline)
            .trackedClickable(
                "checkout",
                "send_install_link",
                enabled = enabled,
                role = Role.Button,
                onClick = onSend,
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, inkSoft text sits on the hairline fill. TextAlign.Center keeps wrapped
        // lines centered.
        Text(
            label,
            color = if (enabled) Theme.onAccent else Theme.inkSoft,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
