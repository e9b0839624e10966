/*
 * Shows a full-width goal field that opens a dropdown of goals when tapped, with the open flag
 * held in remembered state that the field sets and the menu clears.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.telvovia.domain.Goal

/** Clickable field showing the chosen goal; opens a dropdown menu to pick another one. */
@Composable
fun GoalPickerField(
    goals: List<Goal>,
    selectedId: String,
    onPick: (String?) -> Unit,
    lockedIds: Set<String>,
    onLockedTap: () -> Unit,
    trackArea: String,
) {
    // Survives recomposition and starts closed; the row's click sets it true, dismissal sets it
    // false, and it is also passed to the menu items.
    val open = remember { mutableStateOf(false) }
    // An id that matches no goal leaves this null, so the field falls back to placeholder text and
    // styling.
    val chosen = goals.firstOrNull { it.id == selectedId }

    // The Box is the common parent, so the DropdownMenu is positioned against the field itself.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Modifier order matters: clip comes before background so the fill is rounded, and before
        // the click so the touch area follows the shape; padding comes last so the padded edge is
        // still clickable.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Theme.surface)
                .trackedClickable(trackArea = trackArea, trackElementId = "open_goal_picker", trackRole = Role.DropdownList) { open.value = true }
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            GoalThumb(goal = chosen, size = 30.dp)
            // weight(1f) gives the text all width left between the thumbnail and the arrow. It is
            // bold accent text when a goal is chosen and normal soft text when not.
            Text(
                chosen?.name ?: Rc.logwizard_goal_optional_title,
                modifier = Modifier.weight(1f),
                fontWeight = if (chosen != null) FontWeight.Bold else FontWeight.Normal,
                color = if (chosen != null) Theme.accent else Theme.inkSoft,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
            // A null content description marks the arrow as decorative.
            Icon(Icons.Filled.ArrowDropDown, null, tint = Theme.inkSoft)
        }
        DropdownMenu(
            expanded = open.value,
            onDismissRequest = { open.value = false },
            containerColor = Theme.surface,
        ) {
            // onPick accepts a nullable id, although selectedId itself is never null.
            goalPickerMenuItems(Rc.logwizard_goal_no_goal, selectedId, trackArea, onPick, goals, open, lockedIds, onLockedTap)
        }
    }
}
