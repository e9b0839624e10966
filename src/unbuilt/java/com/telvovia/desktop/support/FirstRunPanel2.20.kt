/*
 * Renders the first-run spend-planning form as one column of captioned sections, with state read
 * from and written straight to a shared FirstRunModel. Each input's change lambda assigns the new
 * text to a model property, so the model is the single source of truth across recompositions. The
 * model's planStep decides which field shows its valid highlight and whether the plan button
 * pulses. The FocusManager moves focus forward from the label field and clears it when the user
 * plans.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_add_label
import com.telvovia.desktop.generated.resources.fr_caption_check_in
import com.telvovia.desktop.generated.resources.fr_caption_details
import com.telvovia.desktop.generated.resources.fr_caption_goals_menu
import com.telvovia.desktop.generated.resources.fr_caption_recurring
import com.telvovia.desktop.generated.resources.fr_plan_this_spend
import com.telvovia.desktop.generated.resources.walkthrough_ready_to_spend
import org.jetbrains.compose.resources.stringResource

// Body of the plan form: goals, details, the spending amount, the check-in and
// recurring columns, and the button that plans the spend.
@Composable
private fun PlanFormContent(
    model: FirstRunModel,
    focusManager: FocusManager,
    onPickDateTime: () -> Unit,
) {
    // Shared by the first three spacers only; the spacer after the menu row uses its own pt(12f),
    // so changing this value leaves that gap as it is.
    val plannerGap = pt(12f)

    PanelCaption(stringResource(Res.string.fr_caption_goals_menu))
    GoalRow(model)
    Spacer(Modifier.height(plannerGap))

    PanelCaption(stringResource(Res.string.fr_caption_details))
    // The valid highlight shows only while planStep is DETAILS; each keystroke overwrites
    // model.planLabel.
    PanelTextField(
        value = model.planLabel,
        onValueChange = { model.planLabel = it },
        label = stringResource(Res.string.fr_add_label),
        showValid = model.planStep == PlanStep.DETAILS,
        onImeClick = { focusManager.moveFocus(FocusDirection.Next) },
    )
    Spacer(Modifier.height(plannerGap))

    PanelCaption(stringResource(Res.string.walkthrough_ready_to_spend))
    // The raw text goes into planAmountText, while the button below checks model.planAmount, so
    // typing here is what can enable planning.
    PanelAmountField(
        value = model.planAmountText,
        onValueChange = { model.planAmountText = it },
        placeholder = "45",
        showValid = model.planStep == PlanStep.READY,
    )
    Spacer(Modifier.height(plannerGap))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(pt(10f)),
        verticalAlignment = Alignment.Top,
    ) {
        // The weights split the width left after the 10pt gap in a 1.5:1 ratio, e.g. a 260pt row
        // leaves 250pt, giving 150pt for check-in and 100pt for recurring.
        Column(
            modifier = Modifier.weight(1.5f),
        ) {
            PanelCaption(stringResource(Res.string.fr_caption_check_in))
            CheckInMenu(
                model = model,
                onPickDateTime = onPickDateTime,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
        ) {
            PanelCaption(stringResource(Res.string.fr_caption_recurring))
            RecurringMenu(model = model)
        }
    }
    Spacer(Modifier.height(pt(12f)))

    // Clickable only while planAmount is non-null; focus is cleared before planThisSpend runs, so
    // no field keeps focus afterwards.
    PanelButton(
        label = stringResource(Res.string.fr_plan_this_spend),
        kindId = "plan_a_spend",
        labelId = "plan_this_spend",
        kind = PanelButtonKind.MAIN,
        onClick = {
            focusManager.clearFocus()
            model.planThisSpend()
        },
        enabled = model.planAmount != null,
        pulsing = model.planStep == PlanStep.PLAN,
        modifier = Modifier.defaultMinSize(minHeight = pt(46f)),
        fontSizeSp = ptSp(16.8f),
        horizontalPadding = pt(12f),
    )
}
