/*
 * Renders a selected value as accent-coloured text beside an up-down icon; it only draws and
 * handles no clicks itself.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme

// Draws a text value followed by an up-down icon in a centred row.
@Composable
private fun MenuValue(text: String) {
    // The 16 sp text and 18 dp icon differ in height, so vertical centring lines them up, and
    // spacedBy keeps a fixed 4 dp gap between them.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(text, color = Theme.accent, fontSize = 16.sp)
        // A null contentDescription makes accessibility services skip the icon, so the text alone
        // is announced.
        Icon(Icons.Filled.UnfoldMore, contentDescription = null,
            modifier = Modifier.size(18.dp), tint = Theme.accent)
    }
}
