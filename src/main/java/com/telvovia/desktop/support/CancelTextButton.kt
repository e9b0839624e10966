/*
 * Renders a cancel button whose click is passed through tracked with the caller's area and the
 * fixed id "cancel".
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.first_run_cancel
import org.jetbrains.compose.resources.stringResource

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

/** The button's "Cancel" word, in the soft ink so it reads as the quiet choice. */
@Composable
private fun CancelTextButtonLabel() {
    Text(stringResource(Res.string.first_run_cancel), color = Theme.inkSoft)
}
