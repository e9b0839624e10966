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
import com.telvovia.domain.Money
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.goals_empty_body
import com.telvovia.desktop.generated.resources.goals_empty_title
import com.telvovia.desktop.support.wideGutter
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.layout.onSizeChanged
import com.telvovia.desktop.generated.resources.goals_title
import com.telvovia.desktop.support.PersonalizedTitleKind
import com.telvovia.desktop.support.ScreenTitle
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import com.telvovia.desktop.generated.resources.goals_pace_projection
import com.telvovia.desktop.generated.resources.recurring_period_months
import com.telvovia.desktop.generated.resources.recurring_period_weeks
import com.telvovia.domain.GoalPace
import com.telvovia.domain.GoalPhotoTextColor
import org.jetbrains.compose.resources.pluralStringResource
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import com.telvovia.desktop.generated.resources.goal_a11y_amount_hidden
import com.telvovia.desktop.generated.resources.goal_a11y_progress
import com.telvovia.desktop.generated.resources.goals_share_goal
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.ReceiptPaper
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.trackedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import com.telvovia.desktop.generated.resources.goals_of_target
import com.telvovia.desktop.support.receiptInk
import com.telvovia.desktop.support.receiptSoft
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import com.telvovia.desktop.support.tracked
import com.telvovia.desktop.generated.resources.goals_new_goal_action
import com.telvovia.desktop.generated.resources.plan_plus_goals
import com.telvovia.desktop.generated.resources.premium_word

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
        GoalEditorScreen(appModel, editingGoal, onDismiss = { isCreating = false; editingGoal = null })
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
                DiffDetailHost(appModel, did, onClose = { openDiffId = null }, onUnlock = onUnlockReason)
                // Returning here skips the goal page and its share dialog. onBack clears
                // openDiffId, so the next composition shows the page again.
                return
            }
            GoalViewScreen(
                appModel, goal,
                onBack = { viewingGoalId = null },
                onShare = { sharingGoal = goal },
                onEdit = { editingGoal = goal },
                onOpenDiff = { openDiffId = it },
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
    val newlyCompleted = shown.firstOrNull { it.isComplete() && !GoalCelebrations.seen(it.id) }
    LaunchedEffect(newlyCompleted?.id) {
        if (newlyCompleted != null) {
            // Every completed shown goal is marked, not just the one found, so goals completing
            // together give a single burst.
            shown.filter { it.isComplete() }.forEach { GoalCelebrations.markSeen(it.id) }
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
            mode = viewMode,
            onSelect = {
                viewMode = it
                prefStore.save(it)
            },
        )
    }
    val addAffordances: @Composable () -> Unit = {
        val goals = appModel.visibleGoals
        val tierCap = appModel.goalsShownByTier
        if (goals.size < (tierCap ?: Int.MAX_VALUE)) {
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
                // Squares sit in the wide grid's square cells; cards stack one per row.
                if (viewMode == GoalsViewMode.SQUARES) EqualHeightGrid(200.dp, 16.dp, 3, true) {
                    WideGridCells(shown, emptyList(), true, appModel, { viewingGoalId = it }, { sharingGoal = it }, onUnlock)
                } else shown.forEach { g ->
                    GoalCard(goal = g, isGated = false, paceText = goalPaceText(appModel, g), weekLine = goalWeekLine(appModel, g), onClick = { viewingGoalId = g.id }, onShare = { sharingGoal = g })
                }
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

/*
 * Builds the wide layout of the goals screen as a header and a grid, each a BoxWithConstraints
 * that passes its own scope, with the slots and callbacks it was given, to a content function that
 * does the arrangement.
 */
@Composable
private fun GoalsWideHeader(addButton: @Composable () -> Unit, toggle: (@Composable () -> Unit)?) {
    // Measured widths of the title and the toggle, kept across recompositions.
    val titleWidthPx = remember { mutableStateOf(0) }
    val toggleWidthPx = remember { mutableStateOf(0) }
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Fixed sizes become whole pixels, the same unit as the measured widths; at density 2.0, 56 dp
    // is 112 px and 16 dp is 32 px.
    val actionPx = with(density) { 56.dp.roundToPx() }
    val gapPx = with(density) { 16.dp.roundToPx() }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Passing this gives the content function the box's constraints, such as its maximum
        // width.
        GoalsWideHeaderContent(
            actionPx,
            toggle,
            gapPx,
            titleWidthPx,
            toggleWidthPx,
            addButton,
            this
        )
    }
}

/*
 * Lays out the goals screen for wide windows as one scrolling column: a header, empty-state text
 * when there are no goals, then a grid of the shown and gated goals. The toggle's measured
 * width is written into a shared MutableState by onToggleMeasured and read by toggleOffset, so the
 * offset is only right once a measurement has been stored.
 */
// Wide layout of the goals screen: header, empty-state text and an equal-height card grid.
@Composable
private fun GoalsWideGrid(
    appModel: AppModel,
    shown: List<Goal>,
    gated: List<Goal>,
    isEmpty: Boolean,
    addButton: @Composable () -> Unit,
    toggle: @Composable () -> Unit,
    squares: Boolean,
    onOpen: (String) -> Unit,
    onShare: (Goal) -> Unit,
    onUnlock: () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxWidth comes from the BoxWithConstraints scope, so the gutter tracks the actual window
        // width and pads both sides equally.
        val gutter = wideGutter(maxWidth, 28.dp)
        // verticalScroll comes before padding, so the padding sits inside the scrolled content and
        // scrolls along with it.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(start = gutter, top = 20.dp, end = gutter, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The tab toggle is only shown when there is something to filter.
            GoalsWideHeader(addButton, toggle.takeIf { !isEmpty })
            // The empty-state text appears above the grid, and the grid is still composed
            // afterwards.
            if (isEmpty) {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(stringResource(Res.string.goals_empty_title), color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    // A fixed 6dp gap between the title and body texts.
                    Box(Modifier.height(6.dp))
                    Text(stringResource(Res.string.goals_empty_body), color = Theme.inkSoft, fontSize = 15.sp, textAlign = TextAlign.Center)
                }
            }
            // A font scale of exactly 1.5 counts as large, while 1.3 keeps the normal cell widths.
            val large = LocalDensity.current.fontScale >= 1.5f
            // With a large font scale the huge minimum cell width forces a single column.
            val minCell = if (large) 100000.dp else if (squares) 200.dp else 340.dp
            // Square cards use a 200dp minimum cell width and pass 3; other cards use 340dp and
            // pass 2.
            EqualHeightGrid(minCell, 20.dp, if (squares) 3 else 2, squares) {
                // The shown goals as squares or cards, then the gated ones.
                WideGridCells(shown, gated, squares, appModel, onOpen, onShare, onUnlock)
            }
        }
    }
}

// Stores the measured width of the header title.
private fun onTitleMeasured(titleWidth: MutableState<Int>, width: Int) {
    // Writing the state value makes Compose recompose anything that reads titleWidth.
    titleWidth.value = width
}

// Centres the toggle between start and end, never letting it slide past the left edge.
private fun Density.toggleOffset(start: Int, end: Int, toggleWidth: MutableState<Int>): IntOffset =
    IntOffset(((start + end) / 2 - toggleWidth.value / 2).coerceAtLeast(0), 0)

// Stores the measured width of the header toggle.
private fun onToggleMeasured(toggleWidth: MutableState<Int>, size: IntSize) {
    // Only the width is kept. For example, with start 100, end 500 and width 120, toggleOffset
    // gives 240. With start 0, end 80 and width 200 it would give -60, which is clamped to 0.
    toggleWidth.value = size.width
}

/*
 * Lays out the wide goals header, where the title, an optional toggle and an add button share one
 * row when there is room. Children report their measured widths into MutableState holders through
 * small read and write helpers. Because those holders are read during composition, a new
 * measurement makes the header recompose and decide the toggle's placement again. The toggle is
 * therefore measured wherever it is first shown, and it moves inline only once both its width and
 * the title's are known.
 */
// The content of the wide goals header and small helpers that read and write its measured widths.

private fun readTitleWidth(titleWidth: MutableState<Int>): Int = titleWidth.value

private fun writeTitleWidth(titleWidth: MutableState<Int>, width: Int) {
    titleWidth.value = width
}

private fun readToggleWidth(toggleWidth: MutableState<Int>): Int = toggleWidth.value

private fun writeToggleWidth(toggleWidth: MutableState<Int>, width: Int) {
    toggleWidth.value = width
}

/**
 * Records the toggle's width while it sits in the fallback row, so the next composition can test
 * whether it now fits beside the title.
 */
private fun onToggleFallbackSizeChanged(
    toggleWidth: MutableState<Int>,
    size: IntSize,
) {
    writeToggleWidth(toggleWidth, size.width)
}

/**
 * Wide header: the screen title stays centred; a [toggle] supplied by the caller is placed in the
 * open stretch between the right edge of the title and the add button, and dropped to its own row
 * when the title width is not known yet or the stretch is narrower than the toggle plus
 * [margin] on both sides.
 * [titleWidth] / [toggleWidth] carry the measured widths up from the children.
 */
@Composable
private fun GoalsWideHeaderContent(
    addButtonWidth: Int,
    toggle: (@Composable () -> Unit)?,
    margin: Int,
    titleWidth: MutableState<Int>,
    toggleWidth: MutableState<Int>,
    addButton: @Composable () -> Unit,
    boxScope: BoxWithConstraintsScope,
) {
    val rowWidth = boxScope.constraints.maxWidth
    // This is the right edge of a centred title: with rowWidth 1000 and titleWidth 300 it is (1000
    // + 300) / 2 = 650.
    val toggleStart = (rowWidth + readTitleWidth(titleWidth)) / 2
    // With addButtonWidth 100 the free stretch ends at 900, leaving 250 px for the toggle.
    val toggleEnd = rowWidth - addButtonWidth
    // A title width of 0 means the title is not measured yet, which forces the fallback row. With
    // toggleWidth 180 and margin 24 the toggle needs 228 of the 250 px, so it goes inline.
    val fits = toggle != null && readTitleWidth(titleWidth) > 0 &&
        toggleEnd - toggleStart >= readToggleWidth(toggleWidth) + 2 * margin

    Column(Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            ScreenTitle(
                text = stringResource(Res.string.goals_title),
                kind = PersonalizedTitleKind.GOALS,
                modifier = Modifier.padding(horizontal = 56.dp),
                onTextWidth = { onTitleMeasured(titleWidth, it) },
            )
            // The repeated null check lets Kotlin smart-cast toggle so it can be invoked, even
            // though fits already implies that toggle is non-null.
            if (fits && toggle != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset {
                            // The offset block runs during placement with a Density receiver,
                            // which is passed to the helper as this.
                            toggleOffset(toggleStart, toggleEnd, toggleWidth)
                        }
                        .onSizeChanged { onToggleMeasured(toggleWidth, it) },
                    contentAlignment = Alignment.TopStart,
                ) { toggle() }
            }
            // The add button is added last, so it is drawn over the title and toggle, and the
            // Box's CenterEnd alignment puts it at the right end of the row.
            addButton()
        }
        // This condition is the negation of the inline one, so exactly one of the two branches
        // shows a non-null toggle.
        if (!fits && toggle != null) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // This inner wrapper measures only the toggle, not the full-width row, so the
                // recorded width is comparable with the inline fit test.
                Box(
                    modifier = Modifier.onSizeChanged { onToggleFallbackSizeChanged(toggleWidth, it) },
                    contentAlignment = Alignment.TopStart,
                ) { toggle() }
            }
        }
    }
}

/*
 * Provides helpers for goal cards: a grid layout that gives every cell one shared width and
 * height, a gradient brush that fades a goal photo toward the colour opposite its text, and a pace
 * line shown only to premium users. The grid's measure policy is cached and rebuilt only when one
 * of its parameters changes. The pace text reads premium status and pace from AppModel on each
 * composition and formats the count with plural resources.
 */
@Composable
private fun EqualHeightGrid(
    minCell: Dp,
    spacing: Dp,
    maxColumns: Int = Int.MAX_VALUE,
    square: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Keying remember on all four parameters rebuilds the MeasurePolicy whenever any of them
    // changes, so the cached lambda never measures with stale values.
    val policy = remember(minCell, spacing, maxColumns, square) {
        MeasurePolicy { measurables, constraints ->
            val gap = spacing.roundToPx()
            val minCellPx = minCell.roundToPx()
            // Largest column count whose cells still meet `minCell`, clamped to at
            // least one and at most `maxColumns`; cells share the
            // available width evenly.
            val columns = ((constraints.maxWidth + gap) / (minCellPx + gap)).coerceIn(1, maxColumns)
            // Example: maxWidth 1000, gap 16 and minCell 300 give columns 1016 / 316 = 3 and
            // cellWidth (1000 - 32) / 3 = 322. Integer division can leave up to columns - 1 pixels
            // unused at the right edge.
            val cellWidth = (constraints.maxWidth - gap * (columns - 1)) / columns
            // Measure every cell at its intrinsic height from the *same* width so
            // wrapping text can't push cells out of alignment, then give every
            // cell the height of the tallest one. Cell `i` lands at
            // column `i % columns`, row `i / columns`.
            val cellHeight = maxOf(
                measurables.maxOfOrNull { it.maxIntrinsicHeight(cellWidth) } ?: 0,
                if (square) cellWidth else 0,
            )
            // Constraints.fixed forces each child to exactly the shared size. With square set, the
            // height is never less than the width.
            val placeables = measurables.map { it.measure(Constraints.fixed(cellWidth, cellHeight)) }
            // Ceiling division, so 7 cells in 3 columns give 3 rows.
            val rowCount = (placeables.size + columns - 1) / columns
            // Empty content yields height 0 instead of a negative gap term. Three rows of 200 with
            // gap 16 give 632.
            val totalHeight = if (rowCount == 0) 0 else rowCount * cellHeight + (rowCount - 1) * gap
            layout(constraints.maxWidth, totalHeight) {
                placeables.forEachIndexed { index, placeable ->
                    val col = index % columns
                    val row = index / columns
                    // placeRelative mirrors the x offset in right-to-left layouts.
                    placeable.placeRelative(col * (cellWidth + gap), row * (cellHeight + gap))
                }
            }
        }
    }
    Layout(content, Modifier.fillMaxWidth(), measurePolicy = policy)
}

fun goalPhotoScrimBrush(textColor: GoalPhotoTextColor): Brush {
    // Fade toward the opposite of the text colour so the copy stays legible on
    // any photo: light text needs a dark scrim and vice versa.
    val scrim = when (textColor) {
        GoalPhotoTextColor.LIGHT -> Theme.photoText(GoalPhotoTextColor.DARK)
        GoalPhotoTextColor.DARK -> Theme.photoText(GoalPhotoTextColor.LIGHT)
    }
    // The top stays transparent and the bottom reaches 78% opacity, so only the lower part of the
    // photo, under the text, is tinted.
    return Brush.verticalGradient(0f to Color.Transparent, 1f to scrim.copy(alpha = .78f))
}

@Composable
private fun goalPaceText(
    appModel: AppModel,
    goal: Goal,
): String? {
    // Returning null tells the caller there is no pace line to show, and a missing pace is handled
    // the same way.
    if (!appModel.isPremium) return null

    val pace = appModel.goalPace(goal) ?: return null
    val durationText = when (pace.unit) {
        // pace.value both selects the plural form and fills the count placeholder.
        GoalPace.Unit.WEEKS -> pluralStringResource(Res.plurals.recurring_period_weeks, pace.value, pace.value)
        GoalPace.Unit.MONTHS -> pluralStringResource(Res.plurals.recurring_period_months, pace.value, pace.value)
    }
    return stringResource(Res.string.goals_pace_projection, durationText)
}

/*
 * Renders one goal as a tappable card on receipt paper. It first derives completion, a progress
 * fraction capped at 1, a single accessibility label and an optional photo. It then passes these
 * to GoalCardReceiptContent inside ReceiptPaper. The outer Box stacks the card and an optional
 * share button in its top-right corner. isGated changes the content, the spoken label and the
 * action names that trackedClickable records.
 */
/** One goal as a receipt-paper card. Tapping opens the goal when [onClick] is set; a white
 *  share button sits in the top-right corner when [onShare] is set. */
@Composable
fun GoalCard(
    goal: Goal,
    isGated: Boolean,
    paceText: String?,
    weekLine: String?,
    onClick: (() -> Unit)?,
    area: String = "goals",
    onPlayAgain: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
) {
    // A gated goal is never treated as complete, even when isComplete() would return true.
    val complete = !isGated && goal.isComplete()
    val fraction = when {
        // A zero or negative target gives 0 instead of dividing by zero. Otherwise the ratio is
        // capped, so 15000 allocated against a 10000 target gives 1.0 and the label reads 100%.
        // Because toInt truncates, 0.999 reads as 99%.
        goal.targetCents <= Money.zero -> 0f
        else -> minOf(1f, goal.allocatedCents.cents.toFloat() / goal.targetCents.cents.toFloat())
    }
    // Locked: the goal name with the amount hidden. Unlocked: the full progress description,
    // plus the weekly pace line when there is one.
    val label = if (isGated)
        stringResource(Res.string.goal_a11y_amount_hidden, goal.name)
    else
        stringResource(Res.string.goal_a11y_progress, goal.name,
            MoneyFormatting.string(goal.allocatedCents), MoneyFormatting.string(goal.targetCents),
            (fraction * 100).toInt()) + (if (weekLine != null) " $weekLine" else "")
    // The disk read is remembered per photoRef; a goal without a photo never touches the disk.
    val photo: ImageBitmap? = goal.photoRef?.let { ref ->
        androidx.compose.runtime.remember(ref) {
            // Both a missing file and a failed decode give a null photo instead of an exception.
            // Because the result is keyed on ref, a changed photoRef loads again.
            val f = GoalPhotoStore.file(ref)
            if (f.exists()) runCatching { loadImageBitmap(f) }.getOrNull() else null
        }
    }

    // The card is one receipt paper. The share button sits above the paper and fades
    // when the goal is gated.
    Box(Modifier.fillMaxWidth().fillMaxHeight()) {
        // clearAndSetSemantics replaces the semantics of every descendant with label, so screen
        // readers hear one description instead of the receipt's separate texts.
        Box(
            Modifier.fillMaxWidth().fillMaxHeight()
                .then(if (onClick != null)
                    Modifier.trackedClickable(
                        area, if (isGated) "open_goal_locked" else "open_goal", onClick = onClick)
                else Modifier)
                .clearAndSetSemantics { contentDescription = label },
        ) {
            ReceiptPaper(modifier = Modifier.fillMaxHeight()) {
                goalCardReceiptContent(
                    goal = goal, photo = photo, isGated = isGated, fraction = fraction,
                    weekLine = weekLine, paceText = paceText, complete = complete,
                    onPlayAgain = onPlayAgain, onShare = onShare,
                )
            }
        }
        // The share button is a sibling drawn after the card, so it sits on top and takes its own
        // clicks apart from onClick. Its 44dp minimum makes a touch target larger than the icon.
        if (onShare != null) {
            // White circle with a green share glyph; its semantics are cleared while gated.
            Box(
                Modifier.align(Alignment.TopEnd).padding(6.dp)
                    .defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .trackedClickable(area, if (isGated) "share_goal_locked" else "share_goal", onClick = onShare)
                    .then(if (isGated) Modifier.clearAndSetSemantics { } else Modifier)
                    .lockedFade(isGated),
                contentAlignment = Alignment.Center,
            ) {
                // The icon size is given in sp and converted to dp, so it scales with the user's
                // font size the way text does.
                Icon(
                    Icons.Filled.IosShare,
                    contentDescription = stringResource(Res.string.goals_share_goal, goal.name),
                    modifier = Modifier.size(with(LocalDensity.current) { 18.sp.toDp() }),
                    tint = receiptGreen,
                )
            }
        }
    }
}

/*
 * Lays out the body of a goal card styled as a receipt: an optional tilted photo print beside a
 * column holding the goal name and a progress section. Everything below the name goes through the
 * veiled(isGated) modifier. The nullable text and callback parameters each switch one element on
 * or off. The completion stamp and play-again button appear only once the goal is complete.
 */
/**
 * The caller computes fraction, weekLine and paceText. This function only places them; fraction
 * goes unchanged to GoalProgressTrack.
 */
@Composable
private fun ColumnScope.goalCardReceiptContent(
    photo: ImageBitmap?,
    goal: Goal,
    onShare: (() -> Unit)?,
    isGated: Boolean,
    fraction: Float,
    weekLine: String?,
    paceText: String?,
    complete: Boolean,
    onPlayAgain: (() -> Unit)?,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no photo the row holds only the text column, which then takes the full width
        // through its weight.
        if (photo != null) {
            // Modifier order builds the print frame: white background and uneven padding come
            // after the shadow and before the size. With 96 by 68 dp content, the framed print
            // measures 106 by 87 dp, and rotate tilts the whole frame.
            Image(
                bitmap = photo,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .rotate(-2f)
                    .shadow(3.dp, RoundedCornerShape(2.dp))
                    .background(Color.White)
                    .padding(start = 5.dp, top = 5.dp, end = 5.dp, bottom = 14.dp)
                    .width(96.dp)
                    .height(68.dp),
            )
        }
        // weight(1f) gives this column whatever row width is left after the photo and the 14 dp
        // gap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Because the name is centered inside the padded width, reserving 52 dp moves its
            // visual center 26 dp to the left when onShare is present.
            Text(
                goal.name,
                modifier = Modifier
                    .fillMaxWidth()
                    // Room at the end for the share control when there is one.
                    .padding(end = if (onShare != null) 52.dp else 0.dp),
                fontFamily = FontFamily.Serif,
                color = receiptInk,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // The name stays outside this column, so the modifier never applies to it.
            Column(
                Modifier.fillMaxWidth().veiled(isGated),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                GoalProgressTrack(fraction, trackColor = receiptSoft.copy(alpha = 0.25f))
                // spacedBy with CenterHorizontally keeps the two amounts centered as a pair with a
                // 6 dp gap between them.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                ) {
                    Text(
                        MoneyFormatting.string(goal.allocatedCents),
                        color = receiptGreen,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    // weight with fill = false lets this text take only the width it needs, up to
                    // what remains. A long target then wraps here instead of squeezing the
                    // allocated amount.
                    Text(
                        stringResource(Res.string.goals_of_target, MoneyFormatting.string(goal.targetCents)),
                        modifier = Modifier.weight(1f, fill = false),
                        color = receiptSoft,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // When weekLine or paceText is null, no Text is emitted, so no empty 8 dp slot
                // appears.
                weekLine?.let {
                    Text(it, Modifier.fillMaxWidth(), color = receiptSoft, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
                paceText?.let {
                    Text(it, Modifier.fillMaxWidth(), color = receiptSoft, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
                if (complete) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { NiceWorkStamp(Modifier) }
                    // The button needs both a complete goal and a non-null callback.
                    if (onPlayAgain != null) {
                        // align here uses the inner Column's scope and centers only the button.
                        PlayAgainButton(onClick = onPlayAgain, modifier = Modifier.align(Alignment.CenterHorizontally))
                    }
                }
            }
        }
    }
}

// Rounded bar whose filled part covers [fraction] of the track width.
@Composable
fun GoalProgressTrack(
    fraction: Float,
    trackColor: Color,
    fillColor: Color = receiptGreen,
) {
    // The track is 8 dp tall with a 4 dp corner radius, half its height, so both ends are fully
    // round.
    Box(
        Modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(trackColor),
    ) {
        // The fill takes a share of the track's width, so 0.25 on a 400 dp track gives a 100 dp
        // fill. It is clipped with the same shape so its leading end matches the track.
        Box(
            Modifier
                .fillMaxWidth(fraction)
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(fillColor),
        )
    }
}

// Cells of the wide grid: the shown goals first, then the gated ones, which
// all lead to unlocking.
@Composable
private fun WideGridCells(
    shown: List<Goal>,
    gated: List<Goal>,
    squares: Boolean,
    appModel: AppModel,
    onOpen: (String) -> Unit,
    onShare: (Goal) -> Unit,
    onUnlock: () -> Unit,
) {
    // Shown goals open by their id on click and share the goal itself.
    shown.forEach { goal ->
        if (squares) {
            // Squares carry only the short pace text and no week line.
            GoalSquare(
                goal, isGated = false,
                paceShort = goalPaceShort(appModel, goal),
                onClick = { onOpen(goal.id) },
                onShare = { onShare(goal) },
            )
        } else {
            // Cards show the full pace text plus the week line.
            GoalCard(
                goal, isGated = false,
                paceText = goalPaceText(appModel, goal),
                weekLine = goalWeekLine(appModel, goal),
                onClick = { onOpen(goal.id) },
                onShare = { onShare(goal) },
            )
        }
    }
    // Gated goals always follow every shown goal; both click and share call onUnlock, and their
    // cards pass a null footprint while squares still show the short pace.
    gated.forEach { goal ->
        if (squares) GoalSquare(
            goal, isGated = true,
            paceShort = goalPaceShort(appModel, goal),
            onClick = onUnlock,
            onShare = onUnlock,
        ) else GoalCard(
            goal, isGated = true,
            paceText = null,
            weekLine = goalWeekLine(appModel, goal),
            onClick = onUnlock,
            onShare = onUnlock,
        )
    }
}

// The compact header: the screen title, with the caller's trailing content (the view toggle) at its end.
@Composable
private fun PlainScaffoldHeader(title: String, trailing: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = Theme.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        trailing()
    }
}

// The empty list's invitation: what a goal is for, and a button that opens the editor.
@Composable
private fun AddGoalCard(onClick: () -> Unit) {
    ReceiptPaper(title = stringResource(Res.string.goals_empty_title)) {
        Text(stringResource(Res.string.goals_empty_body), color = receiptSoft, fontSize = 15.sp, textAlign = TextAlign.Center)
        Button(
            onClick = tracked("goals", "new_goal", onClick = onClick),
            modifier = Modifier.align(Alignment.CenterHorizontally),
            colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
        ) { Text(stringResource(Res.string.goals_new_goal_action)) }
    }
}

// Under a non-empty list: one text row that opens the editor for another goal.
@Composable
private fun AddAGoalTextRow(onClick: () -> Unit) {
    TextButton(onClick = tracked("goals", "new_goal", onClick = onClick), modifier = Modifier.fillMaxWidth()) {
        Text("+ " + stringResource(Res.string.goals_new_goal_action), color = Theme.accent, fontSize = 15.sp)
    }
}

// Shown to the free tier at its goal cap: more goals are part of Plus, and a tap asks to unlock.
@Composable
private fun FreeLimitHint(appModel: AppModel, isGoal: Boolean, onUnlock: () -> Unit) {
    if (appModel.capabilities.allowsMultipleGoals) return
    TextButton(onClick = tracked("goals", if (isGoal) "second_goal_locked" else "locked", onClick = onUnlock), modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(Res.string.plan_plus_goals) + " · " + stringResource(Res.string.premium_word), color = Theme.inkSoft, fontSize = 14.sp)
    }
}
