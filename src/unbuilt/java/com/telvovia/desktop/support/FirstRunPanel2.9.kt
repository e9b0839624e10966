/*
 * Builds a full-width dropdown field: a rounded clickable row shows a one-line label and a
 * chevron, and clicking it sets local state that opens a DropdownMenu holding the caller's
 * content. Clicks go through trackedClickable with the given area and button strings, and
 * dismissing the menu resets the state.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme

// Draws a dropdown menu box: a clickable row (bordered unless glowing) with a label,
// a chevron icon, and a menu that shows the given content when opened.
@Composable
private fun MenuBox(text: String, area: String, button: String, dim: Boolean, glow: Boolean, content: @Composable () -> Unit) {
    // Remembered per call site and starts closed; only the row click sets it true and only the
    // menu's dismiss callback sets it false.
    var open by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(pt(10f))
    Box(Modifier.fillMaxWidth()) {
        var field = Modifier.fillMaxWidth().panelSurface(Color.White, pt(10f), glow)
        // A glowing field gets no border, so the outline comes only from panelSurface.
        if (!glow) field = field.border(1.dp, fieldBorder, shape)
        // Clipping comes before the click modifier, so the press feedback stays inside the rounded
        // shape.
        field = field.clip(shape).trackedClickable(area, button, role = Role.Button) { open = true }
            .defaultMinSize(minHeight = pt(40f)).padding(horizontal = 8.dp)
        Row(field, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // Weight 1 lets the label take all width not used by the chevron; when dim, it uses
            // soft ink at 70% alpha.
            Text(
                text,
                Modifier.weight(1f),
                if (dim) Theme.inkSoftOnSage.copy(0.7f) else Theme.ink,
                fontSize = ptSp(12f),
                maxLines = 1,
                fontWeight = FontWeight.SemiBold
            )
            // The icon has no content description because the row already carries the Button role.
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), Theme.ink)
        }
        // Placed in the same Box as the row, so the menu is anchored to the field.
        DropdownMenu(open, { open = false }) { content() }
    }
}
