/*
 * Renders the weekly-savings parts of the goal editor and the one-line weekly status shown for a
 * saved goal. Each control reads from a WeeklyPlanDraft and writes straight back to it from click
 * lambdas, so the draft holds all state and recomposition redraws the selection. The step chips
 * and the order picker share that draft. The preview below them builds a WeeklyPlan from the
 * draft's step and order to show the yearly total and sample weeks. goalWeekLine works separately
 * from a saved Goal, checking its plan against the current time.
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.goal_kind_52_weeks
import com.telvovia.desktop.generated.resources.goal_kind_label
import com.telvovia.desktop.generated.resources.goal_kind_target
import com.telvovia.desktop.generated.resources.goal_week_line_ahead
import com.telvovia.desktop.generated.resources.goal_week_line_not_yet
import com.telvovia.desktop.generated.resources.goal_week_line_on_plan
import com.telvovia.desktop.generated.resources.goal_weekly_a_year
import com.telvovia.desktop.generated.resources.goal_weekly_custom
import com.telvovia.desktop.generated.resources.goal_weekly_order_label
import com.telvovia.desktop.generated.resources.goal_weekly_start_big
import com.telvovia.desktop.generated.resources.goal_weekly_start_small
import com.telvovia.desktop.generated.resources.goal_weekly_step_label
import com.telvovia.desktop.generated.resources.goal_weekly_total
import com.telvovia.desktop.generated.resources.goal_weekly_week_n
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.DottedRule
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.receiptInk
import com.telvovia.desktop.support.receiptSoft
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.domain.Goal
import com.telvovia.domain.Money
import com.telvovia.domain.WeeklyPlan
import org.jetbrains.compose.resources.stringResource
import java.time.Instant

/**
 * The weekly fields of the goal editor. Every change writes the
 * [WeeklyPlanDraft] in place, so this holds no state of its own.
 */

@Composable
internal fun GoalKindPicker(draft: WeeklyPlanDraft) {
    // When the draft cannot choose its kind, nothing is emitted at all, not even the label.
    if (!draft.canChooseKind) return
    // Keyed on draft, so the lambda is rebuilt only when a different draft instance arrives, not
    // on every recomposition.
    val onSelect = remember(draft) { { weekly: Boolean -> draft.weekly = weekly } }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FieldLabel(stringResource(Res.string.goal_kind_label))
        // The right button stands for the 52-week kind, so its selected state is exactly
        // draft.weekly and a click passes true to mean weekly.
        TwoWayPicker(
            button = "choose_goal_kind",
            leftValue = "target",
            rightValue = "weekly_52",
            left = stringResource(Res.string.goal_kind_target),
            right = stringResource(Res.string.goal_kind_52_weeks),
            rightSelected = draft.weekly,
            onSelect = onSelect,
        )
    }
}

/**
 * Draws the step chips, the optional custom entry, the small-or-big-first order picker and a
 * preview of the resulting plan; customField is supplied by the caller and shown only while the
 * custom chip is chosen.
 */
@Composable
internal fun WeeklyPlanFields(draft: WeeklyPlanDraft, customField: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FieldLabel(stringResource(Res.string.goal_weekly_step_label))
            // The null entry is the custom option and always comes last; with 3 presets this gives
            // 4 options, laid out as two rows of two chips.
            val options = draft.presets + listOf<Money?>(null)
            for (pair in options.chunked(2)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (step in pair) {
                        // The custom chip is selected exactly when usingCustom is set, and a
                        // preset only when custom is off and its amount equals draft.step, so
                        // switching to custom deselects every preset even though draft.step keeps
                        // its value.
                        val selected = if (step == null) draft.usingCustom
                            else !draft.usingCustom && draft.step == step
                        val title = step?.let { MoneyFormatting.compactString(it) }
                            ?: stringResource(Res.string.goal_weekly_custom)
                        // Each preset chip shows what a full year would total at that step under
                        // the currently chosen order, so these details change when the order
                        // picker changes.
                        val detail = step?.let {
                            stringResource(
                                Res.string.goal_weekly_a_year,
                                MoneyFormatting.compactString(WeeklyPlan(it, draft.order, Instant.EPOCH).totalCents),
                            )
                        }
                        // Presets are numbered from 1 in list order, so the first preset reports
                        // preset_1; equal presets share the index of the first match.
                        val value = if (step == null) "custom"
                            else "preset_${options.indexOf(step) + 1}"
                        // Keyed on both the step and the draft so each chip keeps a stable handler
                        // across recompositions.
                        val onClick = remember(step, draft) {
                            {
                                // Choosing custom only raises the flag and leaves draft.step
                                // untouched; choosing a preset clears the flag before storing the
                                // amount.
                                if (step == null) draft.usingCustom = true
                                else { draft.usingCustom = false; draft.step = step }
                            }
                        }
                        StepChip(title, detail, selected, value, Modifier.weight(1f), onClick)
                    }
                    // An odd count leaves the last chip at half a row.
                    if (pair.size == 1) Box(Modifier.weight(1f))
                }
            }
            // The custom field sits below all chip rows, not inside the grid.
            if (draft.usingCustom) customField()
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FieldLabel(stringResource(Res.string.goal_weekly_order_label))
            // True comes from the right button, which maps to START_BIG, matching the
            // rightSelected test below.
            val onSelect = remember(draft) {
                { wantsBigFirst: Boolean ->
                    draft.order = if (wantsBigFirst) WeeklyPlan.Order.START_BIG else WeeklyPlan.Order.START_SMALL
                }
            }
            TwoWayPicker(
                button = "choose_weekly_order",
                leftValue = "start_small",
                rightValue = "start_big",
                left = stringResource(Res.string.goal_weekly_start_small),
                right = stringResource(Res.string.goal_weekly_start_big),
                rightSelected = draft.order == WeeklyPlan.Order.START_BIG,
                onSelect = onSelect,
            )
        }
        // With no usable step, such as an empty custom entry, the preview block is left out
        // entirely.
        draft.stepOrNull?.let { step ->
            val plan = WeeklyPlan(step, draft.order, Instant.EPOCH)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = stringResource(Res.string.goal_weekly_total, MoneyFormatting.compactString(plan.totalCents)),
                    color = receiptInk, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
                )
                // The preview shows weeks 1, 2 and 52 only.
                for ((index, week) in listOf(1, 2, 52).withIndex()) {
                    // Rules go between rows only, so three rows get two dotted rules.
                    if (index > 0) DottedRule()
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 44.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(stringResource(Res.string.goal_weekly_week_n, week), color = receiptInk, fontSize = 16.sp)
                        Text(
                            text = MoneyFormatting.compactString(plan.amountForWeek(week)),
                            color = receiptInk, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The week line of a weekly goal, or null when the goal has no weekly plan.
 */
@Composable
internal fun goalWeekLine(appModel: AppModel, goal: Goal): String? {
    val plan = goal.weeklyPlan ?: return null
    // Depends on the current time and the app's calendar, so the same goal yields a different week
    // and planned amount as days pass.
    val progress = plan.progress(goal.allocatedCents, Instant.now(), appModel.calendar)
    val saved = MoneyFormatting.compactString(goal.allocatedCents)
    val planned = MoneyFormatting.compactString(progress.plannedCents)
    // Covers every Standing value; all three strings receive the week number, the allocated amount
    // and the planned amount in that same order.
    return when (progress.standing) {
        WeeklyPlan.Standing.AHEAD ->
            stringResource(Res.string.goal_week_line_ahead, progress.week, saved, planned)
        WeeklyPlan.Standing.ON_PLAN ->
            stringResource(Res.string.goal_week_line_on_plan, progress.week, saved, planned)
        WeeklyPlan.Standing.NOT_YET ->
            stringResource(Res.string.goal_week_line_not_yet, progress.week, saved, planned)
    }
}

@Composable
private fun FieldLabel(text: String) {
    // Shared caption style for the kind, step and order sections.
    Text(text = text, color = receiptSoft, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.1.sp)
}

/**
 * A two-button track; [onSelect] receives whether the right button was chosen.
 */
@Composable
private fun TwoWayPicker(
    button: String,
    leftValue: String,
    rightValue: String,
    left: String,
    right: String,
    rightSelected: Boolean,
    onSelect: (Boolean) -> Unit,
) {
    // The track's background colour matches unselected buttons, so only the selected one stands
    // out as white.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFE3EADF))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Left is always drawn first; the Boolean in each pair is what onSelect receives for that
        // button.
        for ((isRight, label) in listOf(false to left, true to right)) {
            // Because rightSelected is a single Boolean, exactly one of the two buttons is
            // selected at any time.
            val selected = isRight == rightSelected
            // Each button takes an equal share of the width and at least 44dp of height; it
            // reports its selected state to accessibility and is tracked under goal_editor with
            // the button name and the left or right value string.
            Box(
                modifier = Modifier.weight(1f).heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (selected) Color.White else Color(0xFFE3EADF))
                    .semantics(mergeDescendants = false) { this.selected = selected }
                    .trackedClickable(
                        "goal_editor", button, if (isRight) rightValue else leftValue,
                        role = Role.Tab,
                        onClick = remember(onSelect, isRight) { { onSelect(isRight) } },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
                    color = receiptInk, fontSize = 16.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

@Composable
private fun StepChip(
    title: String,
    detail: String?,
    selected: Boolean,
    value: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Clickable is applied before the inner padding, so the whole chip including its padding
    // responds to clicks; selection thickens the border from 1dp to 1.5dp and switches both border
    // and fill to the green tint.
    Column(
        modifier.heightIn(min = 56.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) receiptGreen.copy(alpha = 0.12f) else Color(0xFFF1F6EF))
            .border(
                width = if (selected) 1.5.dp else 1.dp,
                color = if (selected) receiptGreen else Color(0xFFC9D3C6),
                shape = RoundedCornerShape(12.dp),
            )
            .semantics(mergeDescendants = false) { this.selected = selected }
            .trackedClickable(
                "goal_editor", "choose_weekly_step", value,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(text = title, color = receiptInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // Only the custom chip passes a null detail, so it shows a single title line centred in
        // the 56dp minimum height.
        if (detail != null) {
            Text(text = detail, color = receiptSoft, fontSize = 13.sp)
        }
    }
}
