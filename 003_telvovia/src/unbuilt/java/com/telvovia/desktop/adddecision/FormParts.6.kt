/*
 * Composables for choosing a goal in the add-decision form. GoalPickerField resolves the chosen
 * goal and its text strings, then hands them to GoalPickerFieldContent inside a FormSection. The
 * menu's open flag lives in the picker and is passed down. GoalThumb loads a goal's photo from
 * GoalPhotoStore, and GoalMenuRow draws one menu entry.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.form_goal_optional
import com.telvovia.desktop.generated.resources.form_goals_title
import com.telvovia.desktop.generated.resources.form_no_goal
import com.telvovia.desktop.goals.GoalPhotoStore
import com.telvovia.desktop.goals.loadImageBitmap
import com.telvovia.domain.Goal
import org.jetbrains.compose.resources.stringResource

// Square thumbnail of the goal's photo; without a photo only a hairline border is drawn.
@Composable
fun GoalThumb(goal: Goal?, size: Dp) {
    // A null goal or a goal without photoRef gives photo = null, so only the bordered empty square
    // is drawn.
    val ref = goal?.photoRef
    // Keying remember on ref loads the bitmap once per ref and reloads it when the ref changes.
    // runCatching turns any load exception into null, so a failed load also falls back to the
    // border.
    val photo = if (ref == null) null else
        remember(ref) { runCatching { loadImageBitmap(GoalPhotoStore.file(ref)) }.getOrNull() }
    val shape = RoundedCornerShape(6.dp)
    // clip comes before the image, so the cropped photo takes the 6dp rounded corners.
    Box(
        Modifier.size(size).clip(shape)
            .then(if (photo == null) Modifier.border(1.dp, Theme.hairline, shape) else Modifier),
    ) {
        if (photo != null) {
            Image(photo, contentDescription = null, modifier = Modifier.size(size), contentScale = ContentScale.Crop)
        }
    }
}

// Form section for picking one of the goals; the goal whose id matches selectedId is shown as chosen.
@Composable
fun GoalPickerField(
    goals: List<Goal>, selectedId: String?, onPick: (String) -> Unit,
    lockedIds: Set<String>, onLockedTap: () -> Unit, trackArea: String,
) {
    // Remembered so the menu's open or closed state survives recomposition.
    val open = remember { mutableStateOf(false) }
    // Null when selectedId is null or matches no goal in the list.
    val chosen = goals.firstOrNull { it.id == selectedId }
    val optional = stringResource(Res.string.form_goal_optional)
    val noGoal = stringResource(Res.string.form_no_goal)
    FormSection(stringResource(Res.string.form_goals_title)) {
        GoalPickerFieldContent(trackArea, open, chosen, optional, noGoal, selectedId, onPick, goals, lockedIds, onLockedTap)
    }
}

/**
 * A locked row still gets the same onClick; alpha 0.4 only dims it.
 */
@Composable
private fun GoalMenuRow(
    title: String, goal: Goal?, selected: Boolean, locked: Boolean, onClick: () -> Unit,
) {
    DropdownMenuItem(
        text = { GoalMenuRowContent(goal, title, selected) },
        onClick = onClick,
        modifier = Modifier
            .heightIn(min = 44.dp)
            .then(if (locked) Modifier.alpha(0.4f) else Modifier),
    )
}
