/*
 * Builds the second first-run panel: a heading and subtitle, the tab strip, an example link for
 * the current tab, and then that tab's content. Panel2Body reads and writes one shared
 * FirstRunModel. Each example link copies fixed sample values into the model's draft fields, and
 * on the goals and log tabs it then calls the model's save or log action straight away. Both when
 * blocks switch on model.tab, so the link and the content below it always belong to the same tab.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_example_log_label
import com.telvovia.desktop.generated.resources.fr_example_plan_label
import com.telvovia.desktop.generated.resources.fr_panel2_sub
import com.telvovia.desktop.generated.resources.fr_panel2_title
import com.telvovia.domain.CheckInTiming
import org.jetbrains.compose.resources.stringResource

// A title on the left and its value on the right, both in receipt ink.
@Composable
private fun ResultRow(
    title: String,
    value: String,
    titlePt: Float,
    valuePt: Float,
    bold: Boolean,
    modifier: Modifier,
) {
    Row(
        modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes all the width the value leaves over, which pushes the value to the right
        // edge.
        Text(
            title, Modifier.weight(1f),
            color = ReceiptInk, fontSize = ptSp(titlePt),
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        )
        // The value is always bold serif. The bold flag only changes the title.
        Text(
            value,
            color = ReceiptInk, fontSize = ptSp(valuePt),
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
        )
    }
}

// Content of the second panel: title, tabs, the current tab's example link
// and the tab itself.
@Composable
private fun Panel2Body(
    model: FirstRunModel,
    onUploadPhoto: () -> Unit,
    onEditGoal: () -> Unit,
    onCurrencyChanged: (String) -> Unit,
    onPickDateTime: () -> Unit,
) {
    Spacer(Modifier.height(pt(32f)))
    Text(
        stringResource(Res.string.fr_panel2_title),
        color = Theme.ink, fontSize = ptSp(32.4f),
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center,
        lineHeight = ptSp(31f),
    )
    Spacer(Modifier.height(pt(5f)))
    Text(
        stringResource(Res.string.fr_panel2_sub),
        color = Theme.inkSoftOnSage, fontSize = ptSp(14f),
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(pt(8.5f)))
    PanelTabs(model)
    when (model.tab) {
        PanelTab.GOALS -> {
            // The flag is true until a goal is saved. The click fills in the example name and
            // target, then calls saveDraftGoal.
            ExampleLink(
                "panel_2", "show_example",
                model.savedGoalId == null,
                onClick = {
                    model.goalName = model.exampleGoalName
                    model.goalTargetText = model.exampleGoalTarget
                    model.exampleGoalShown = true
                    model.saveDraftGoal()
                },
            )
        }
        PanelTab.LOG -> {
            // stringResource is composable, so the label has to be read here during composition
            // and not inside the click lambda.
            val label = stringResource(Res.string.fr_example_log_label)
            ExampleLink(
                "goal_and_diff", "show_example",
                model.loggedDiff == null,
                onClick = {
                    // Seed the example goal first if none was saved.
                    if (model.savedGoalId == null) {
                        // The example goal is filled in only when no goal is saved, so a goal the
                        // user already saved is never overwritten before logTheDiff runs.
                        model.goalName = model.exampleGoalName
                        model.goalTargetText = model.exampleGoalTarget
                        model.exampleGoalShown = true
                    }
                    model.picked = ReceiptPicture.DINING
                    model.itemText = label
                    model.readyText = "30"
                    model.spentText = "0"
                    model.logTheDiff()
                },
            )
        }
        PanelTab.PLAN -> {
            val label = stringResource(Res.string.fr_example_plan_label)
            ExampleLink(
                "plan_a_spend", "show_example",
                !model.planAnswered,
                onClick = {
                    // Two steps: first seed the example plan, then
                    // fill in its example answer.
                    if (model.plannedAmount == null) {
                        // The first click, made while plannedAmount is null, seeds the plan with
                        // the dining picture, 45 and tomorrow morning. planWhenTouched is set as
                        // though the user had picked the time.
                        model.picked = ReceiptPicture.DINING
                        model.planLabel = label
                        model.planAmountText = "45"
                        model.planWhen = CheckInTiming.TOMORROW_MORNING
                        model.planWhenTouched = true
                    } else if (!model.planAnswered) {
                        // A later click, once the plan exists but is unanswered, fills in 30 spent
                        // against the planned 45. After the plan is answered, the link's flag
                        // turns false.
                        model.planSpentText = "30"
                    }
                },
            )
        }
    }
    // Only the goals tab gets the photo, goal and currency callbacks, and only the plan tab gets
    // the date-time picker.
    when (model.tab) {
        PanelTab.GOALS -> GoalsTab(model, onUploadPhoto, onEditGoal, onCurrencyChanged)
        PanelTab.LOG -> LogTab(model)
        PanelTab.PLAN -> PlanTab(model, onPickDateTime)
    }
}
