/*
 * The settings page's sections: a small heading over a "slip", a rounded surface card holding the
 * section's rows.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme

/** A section's heading, set just above its [SlipColumn]. */
@Composable
fun SlipHeading(text: String) {
    Text(
        text,
        Modifier.padding(start = 4.dp, top = 16.dp, bottom = 6.dp),
        color = Theme.inkSoft,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** A section's rows on one rounded surface card with a hairline edge. */
@Composable
fun SlipColumn(content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Theme.surface)
            .border(0.5.dp, Theme.hairline, shape)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        content = content,
    )
}
