package com.telvovia.desktop.support

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_show_my_savings
import com.telvovia.desktop.generated.resources.walkthrough_actually_spent
import org.jetbrains.compose.resources.stringResource

/** Plan check-in panel content: the amount actually spent, then the button that
 *  clears focus and answers the plan so the savings are shown. */
@Composable
private fun planCheckInContent(model: FirstRunModel, focusManager: FocusManager) {
    PanelCaption(stringResource(Res.string.walkthrough_actually_spent))
    // The text is stored in the model on each edit, and the field asks for focus only while
    // planStep is SPENT, so it does not pull focus back at other steps.
    PanelAmountField(model.planSpentText, { model.planSpentText = it }, "30",
        autoFocus = model.planStep == PlanStep.SPENT, enabled = true)
    Spacer(Modifier.height(pt(34f)))
    // Both flags come from the model: the first is true only once planSpent is non-null, the
    // second only while planStep is SHOW.
    PanelButton(stringResource(Res.string.fr_show_my_savings), "plan_a_spend", "show_my_savings_plan",
        PanelButtonKind.MAIN, model.planSpent != null, model.planStep == PlanStep.SHOW,
        Modifier.defaultMinSize(minHeight = pt(46f)), ptSp(16.8f), pt(12f)) {
        // Focus leaves the amount field before answerPlanNow runs, so the field no longer holds
        // focus when the model moves on.
        focusManager.clearFocus()
        model.answerPlanNow()
    }
}
