/*
 * Provides two private helpers usable only within this file: a full-width clickable link that
 * shows the localized example label in the accent colour, and a string helper that wraps a caption
 * onto two lines.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_show_example
import org.jetbrains.compose.resources.stringResource

/**
 * Full-width, tracked example link button with a minimum height of 44.dp.
 */
@Composable
private fun ExampleLink(area: String, button: String, enabled: Boolean, onClick: () -> Unit) {
    // The box, not just the text, takes the click, and the 44.dp minimum height keeps the target
    // that tall even when the label is shorter.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 44.dp)
            .trackedClickable(
                area = area, button = button, enabled = enabled,
                role = Role.Button, onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Centre alignment on both the box and the text keeps wrapped label lines centred.
        Text(
            stringResource(Res.string.fr_show_example),
            color = Theme.accent,
            fontSize = ptSp(17.6f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Split [text] across two lines at its last space: "Small business jobs log" ->
 * "Small business jobs\nlog". Text without a space is returned unchanged.
 */
internal fun twoLines(text: String): String {
    // Only the last space is used; for "a b c" i is 3, giving "a b\nc".
    val i = text.lastIndexOf(' ')
    // The space itself is dropped, so a trailing space like "x " yields "x\n".
    return if (i < 0) text else text.substring(0, i) + "\n" + text.substring(i + 1)
}
