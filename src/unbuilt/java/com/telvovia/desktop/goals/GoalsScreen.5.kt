/*
 * Provides building blocks for the goals screen: a rounded progress bar made of two stacked boxes,
 * small handlers that pass a chosen goal, diff id or view mode into the screen's MutableState
 * holders, and a round button that starts goal creation. Each handler only forwards its value to a
 * matching setter. Changing the view mode also saves the new mode to the preference store.
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.goals_new_goal_action
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.support.premiumLockedControl
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.domain.Goal
import org.jetbrains.compose.resources.stringResource

/**
 * Only onUnlock is called here.
 */
private fun upgradeUnlocked(
    onUnlock: () -> Unit,
    reason: UpgradeReason,
) {
    onUnlock()
}

/**
 * Puts the viewed goal into the sharing state.
 */
private fun shareGoal(
    viewing: Goal,
    sharing: MutableState<Goal?>,
) {
    setSharing(sharing, viewing)
}

/**
 * Puts the viewed goal into the editing state.
 */
private fun editGoal(
    viewing: Goal,
    editing: MutableState<Goal?>,
) {
    setEditing(editing, viewing)
}

private fun openDiff(
    openDiffId: MutableState<String?>,
    id: String,
) {
    setOpenDiffId(openDiffId, id)
}

/**
 * The state is updated before the mode is saved, so the shown mode changes before the store is
 * written.
 */
private fun changeViewMode(
    viewStore: GoalsViewPreferenceStore,
    viewMode: MutableState<GoalsViewMode>,
    mode: GoalsViewMode,
) {
    viewMode.value = mode
    viewStore.save(mode)
}

@Composable
private fun addGoalButton(creating: MutableState<Boolean>) {
    // The 48 dp minimum sets the smallest touch target. The padding comes after the click
    // modifier, so taps on the padded ring still count.
    Box(
        Modifier
            .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
            .clip(CircleShape)
            .background(Color.White)
            .trackedClickable(
                area = "goals",
                button = "new_goal",
                role = Role.Button,
            ) { creating.value = true }
            .padding(10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The icon size is given in sp and converted to dp with the current density, so it scales
        // with the user's font scale.
        Icon(
            Icons.Filled.Add,
            contentDescription = stringResource(Res.string.goals_new_goal_action),
            modifier = Modifier.premiumLockedControl().size(with(LocalDensity.current) { 24.sp.toDp() }),
            tint = receiptGreen,
        )
    }
}
