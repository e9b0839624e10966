/*
 * Lays out the goals screen: a lazy column, padded by a gutter that depends on the available
 * width, holds the goal items, and a share dialog and a confetti overlay sit on top of it. Mutable
 * state holders owned by the caller are passed straight down to the item builder, and this body
 * clears sharing and bursting when the dialog or the confetti ends. The wide-grid cells draw the
 * shown goals as squares or cards, then the gated goals, whose clicks and shares all go to the
 * unlock callback.
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.readingGutter
import com.telvovia.domain.Goal

// Body of the goals screen inside its constraints box: the goal list, the share
// dialog and the celebration overlay.
@Composable
private fun BoxWithConstraintsScope.GoalsScreenBody(
    all: List<Goal>,
    shown: List<Goal>,
    appModel: AppModel,
    gated: List<Goal>,
    onUnlock: () -> Unit,
    addButton: @Composable () -> Unit,
    toggle: @Composable () -> Unit,
    viewMode: MutableState<GoalDensity>,
    viewingId: MutableState<String?>,
    sharing: MutableState<Goal?>,
    burstKey: MutableState<Int>,
    bursting: MutableState<Boolean>,
) {
    // The horizontal padding is computed from the box's maxWidth through readingGutter with 16dp,
    // so it changes with the window width; items are spaced 12dp apart.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = readingGutter(maxWidth, 16.dp)),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Every state holder is forwarded as the same object, so changes made by the items reach
        // this body's dialog and overlay checks.
        GoalsScreenItems(
            all = all,
            shown = shown,
            gated = gated,
            addButton = addButton,
            toggle = toggle,
            viewMode = viewMode,
            appModel = appModel,
            viewingId = viewingId,
            sharing = sharing,
            onUnlock = onUnlock,
            burstKey = burstKey,
            bursting = bursting,
        )
    }

    // Share opens as a dialog over the list; dismissing it clears the shared goal.
    sharing.value?.let { s ->
        GoalShareDialog(s, onDismiss = { sharing.value = null })
    }

    // Confetti plays over the screen until it finishes, then clears the flag.
    if (bursting.value) {
        // burstKey's current value goes with each burst, and onFinished resets bursting so the
        // overlay leaves composition after it completes.
        GoalConfetti(
            burstKey.value,
            2f,
            onFinished = { bursting.value = false },
        )
    }
}
