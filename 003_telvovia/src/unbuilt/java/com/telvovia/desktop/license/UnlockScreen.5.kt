/*
 * Renders an unlock code as large monospace text on a rounded, padded surface panel, then a
 * centred localized body string in the softer ink colour. The function emits the panel and the
 * text as two sibling children with no container of its own, so the caller's enclosing Column or
 * Row decides how they are arranged.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.premium_unlock_type_code_body
import org.jetbrains.compose.resources.stringResource

// Draws the unlock code in a rounded surface, followed by its body text.
@Composable
fun PhoneCodeBlock(code: String) {
    // The panel that holds the code.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Theme.surface)
            .padding(horizontal = 28.dp, vertical = 18.dp),
    ) {
        // The code string is shown exactly as passed, with no grouping or trimming. If it is
        // empty, the panel still appears at its 28 by 18 dp padding.
        Text(
            code,
            color = Theme.ink,
            fontSize = 34.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // The centred body text below the code panel.
    Text(
        stringResource(Res.string.premium_unlock_type_code_body),
        color = Theme.inkSoft,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
}
