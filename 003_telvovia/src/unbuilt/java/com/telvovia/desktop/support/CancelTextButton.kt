/*
 * Renders a cancel button whose click is passed through tracked with the caller's area and the
 * fixed id "cancel".
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The cancel button for an edit panel: a full-width text button with a
 * minimum height of 44dp, whose taps are tracked.
 */
@Composable
fun CancelTextButton(area: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, and the full width and 44dp minimum height are applied
    // after it.
    TextButton(
        onClick = tracked(area, "cancel", onClick = onClick),
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 44.dp),
    ) { CancelTextButtonLabel() }
}
