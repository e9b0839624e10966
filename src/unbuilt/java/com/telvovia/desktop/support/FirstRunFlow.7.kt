/*
 * Wraps caller-supplied composable content in a themed, rounded box no wider than 480 dp.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme

// Rounded, width-limited container that holds the content of the adaptive sheet.
@Composable
private fun adaptiveSheetContent(content: @Composable () -> Unit) {
    // Modifier order matters: widthIn before fillMaxWidth fills 360 dp but caps 800 dp at 480,
    // clip precedes background so corners stay rounded, and padding comes last so only content is
    // inset.
    Box(
        modifier = Modifier
            .widthIn(max = 480.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(Theme.background)
            .padding(top = 20.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Content starts at the top-left, 20 dp down.
        content()
    }
}
