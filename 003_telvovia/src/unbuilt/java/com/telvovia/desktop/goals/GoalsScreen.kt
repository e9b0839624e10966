/*
 * Renders the goals screen as a chain of early returns: the editor comes first, then an open goal
 * page or a diff opened from it, then the goal list as a wide grid or a scrolling compact column.
 * All navigation lives in local remembered state. Child composables only get lambdas that set or
 * clear that state, so closing a child nulls one variable and the next recomposition falls through
 * to the layer below. The list is split by the tier cap into shown and gated goals. A confetti
 * burst is keyed on the first shown completed goal not yet celebrated.
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.home.DiffDetailHost
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.LocalWideShell
import com.telvovia.domain.Goal

// The goals entry point: keeps the screen's local state, starts the launch effects,
// and chooses between the editor, the goal view, the wide grid and the compact list.
@Composable
fun GoalsScreen(
    appModel: AppModel,
    onUnlock: () -> Unit,
    openEditor: Boolean = false,
    startAt: String? = null,
    onUnlockReason: (UpgradeReason) -> Unit = { onUnlock() },
) {
    // `editingGoal` opens the separate goal editor (the goal page's Edit).
    var editingGoal by remember { mutableStateOf<Goal?>(null) }
    // `viewingGoalId` drives the open goal page; `sharingGoal` pops the share-card
    // export over it.
    var viewingGoalId by remember { mutableStateOf<String?>(null) }
    var sharingGoal by remember { mutableStateOf<Goal?>(null) }
    // Tapping a diff in the goal view opens the diff detail in place;
    // `openDiffId` holds which one.
    var openDiffId by remember { mutableStateOf<String?>(null) }
    // Launch routes: `goalview` dives into the first goal; `goalview-52` targets the
    // first goal that has a year plan (`weeklyPlan != null`); `goalshare` opens the
    // first goal's page and pops its share-card export on top.
    LaunchedEffect(startAt) {
        // The weeklyPlan filter applies only to the "goalview-52" route; any other route takes the
        // first visible goal. With no match, first is null, viewingGoalId stays null and the list
        // shows.
        val first = appModel.visibleGoals.firstOrNull { startAt != "goalview-52" || it.weeklyPlan != null }
        // Any other startAt, including null, changes nothing, and the effect reruns only when
        // startAt changes.
        when (startAt) {
            "goalview-52" -> viewingGoalId = first?.id
            "goalview" -> viewingGoalId = first?.id
            "goalshare" -> {
                // Setting both together makes the goal-page branch below render the share dialog
                // over that goal's page.
                viewingGoalId = first?.id
                sharingGoal = first
            }
        }
    }

    // `openEditor` starts the screen in the goal editor.
    var isCreating by remember { mutableStateOf(openEditor) }

    // This check runs before the goal page, so Edit from the page replaces it. onDone leaves
    // viewingGoalId alone, so finishing the edit returns to the same goal page.
    if (isCreating || editingGoal != null) {
        GoalEditorScreen(appModel, editingGoal, onDone = { isCreating = false; editingGoal = null })
        return
    }

    // A goal's page takes over the pane.
    viewingGoalId?.let { vid ->
        val goal = appModel.visibleGoals.find { it.id == vid }
        // If the id is no longer among visibleGoals, this falls through to the list while
        // viewingGoalId stays set.
        if (goal != null) {
            // A diff opened from the goal page renders in place (back returns there).
            openDiffId?.let { did ->
                DiffDetailHost(appModel, did, onBack = { openDiffId = null }, onUnlockReason)
                // Returning here skips the goal page and its share dialog. onBack clears
                // openDiffId, so the next composition shows the page again.
                return
            }
            GoalViewScreen(
                appModel, goal,
                onBack = { viewingGoalId = null },
                onShare = { sharingGoal = goal },
                onEdit = { editingGoal = goal },
                onSelectDiff = { openDiffId = it },
            )
            // Share card popped on top of the goal page.
            sharingGoal?.let { g ->
                GoalShareDialog(g, onDismiss = { sharingGoal = null })
            }
            // Returning keeps the list, its share dialog and its confetti from composing under the
            // goal page.
            return
        }
    }

    val visible = appModel.visibleGoals
    // Cap by tier: goals past the cap are gated.
    val cap = appModel.goalsShownByTier
    // Example: with 5 visible goals and a cap of 3, shown is the first 3 and extra the last 2. A
    // null cap, or 3 or fewer goals, leaves shown as all goals and extra empty.
    val shown = if (cap != null && visible.size > cap) visible.take(cap) else visible
    val extra = if (cap != null && visible.size > cap) visible.drop(cap) else emptyList()
    // Confetti fires for a completed goal that hasn't been celebrated yet; every
    // completed goal shown is then marked as seen.
    var burstKey by remember { mutableStateOf(0) }
    var bursting by remember { mutableStateOf(false) }
    // Only shown goals count, so a completed goal past the cap never triggers a burst.
    val newlyCompleted = shown.firstOrNull { it.isComplete && !GoalCelebrations.seen(it.id) }
    LaunchedEffect(newlyCompleted?.id) {
        if (newlyCompleted != null) {
            // Every completed shown goal is marked, not just the one found, so goals completing
            // together give a single burst.
            shown.filter { it.isComplete }.forEach { GoalCelebrations.markSeen(it.id) }
            // A fresh burstKey lets GoalConfetti tell each burst apart.
            burstKey++
            bursting = true
        }
    }
    // The goals view preference (cards vs. the 52-week grid).
    val prefStore = remember { GoalsViewPreferenceStore() }
    var viewMode by remember {
        // Loaded once per composition lifetime; each toggle updates viewMode and persists it in
        // the same step.
        mutableStateOf(prefStore.load())
    }

    // Shared header + toggle + add affordances used by both layouts.
    val toggleBlock: @Composable () -> Unit = {
        GoalsViewToggle(
            isGrid = viewMode == GoalsViewMode.SQUARES,
            onSelectCards = {
                viewMode = GoalsViewMode.CARDS
                prefStore.save(GoalsViewMode.CARDS)
            },
            onSelectGrid = {
                viewMode = GoalsViewMode.SQUARES
                prefStore.save(GoalsViewMode.SQUARES)
            },
        )
    }
    val addAffordances: @Composable () -> Unit = {
        val goals = appModel.visibleGoals
        val tierCap = appModel.goalsShownByTier
        if (goals.size < appModel.goalLimitByTier) {
            // This reads visibleGoals and the cap directly rather than shown. Below
            // goalLimitByTier, an empty list gets the card and a non-empty one the text row. At or
            // above the limit, the hint shows only when a cap exists and the count has reached it.
            if (goals.isEmpty()) AddGoalCard { isCreating = true }
            else AddAGoalTextRow { isCreating = true }
        } else if (tierCap != null && goals.size >= tierCap) {
            FreeLimitHint(appModel = appModel, isGoal = true, onUnlock = onUnlock)
        }
    }

    // Wide shell: the goals grid with the shared header, toggle and add affordances.
    if (LocalWideShell.current) {
        GoalsWideGrid(
            appModel, shown, extra, visible.isEmpty(), addAffordances, toggleBlock,
            viewMode == GoalsViewMode.SQUARES, { viewingGoalId = it }, { sharingGoal = it }, onUnlock,
        )
        // The dialog and confetti come after the grid so they draw over it.
        sharingGoal?.let { g -> GoalShareDialog(g, onDismiss = { sharingGoal = null }) }
        if (bursting) GoalConfetti(burstKey, 2f, onDone = { bursting = false })
        return
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Theme.background)) {
        Column(Modifier.fillMaxSize()) {
            PlainScaffoldHeader("Goals") {
                // With no goals there is nothing to switch between, so the toggle is left out.
                if (visible.isNotEmpty()) toggleBlock()
            }
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f)
                    .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                shown.forEach { g ->
                    GoalCard(goal = g, onClick = { viewingGoalId = g.id }, onShare = { sharingGoal = g })
                }
                // Shown only when the cap actually gated some goals.
                if (extra.isNotEmpty()) FreeLimitHint(appModel = appModel, isGoal = true, onUnlock = onUnlock)
                Spacer(Modifier.height(4.dp))
                addAffordances()
                Spacer(Modifier.height(16.dp))
            }
        }
        // Placed after the Column inside the box so the dialog and confetti overlay the list.
        sharingGoal?.let { g -> GoalShareDialog(g, onDismiss = { sharingGoal = null }) }
        if (bursting) GoalConfetti(burstKey, 2f, onDone = { bursting = false })
    }
}
