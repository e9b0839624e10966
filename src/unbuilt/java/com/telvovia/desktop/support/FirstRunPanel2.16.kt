/*
 * Builds the goals step of the first-run panel as one column: a goal name field, an amount field
 * with a currency picker beside it, and a save button. Every input reads and writes fields of the
 * FirstRunModel directly. The value of m.goalStep (NAME, AMOUNT or SAVE) decides which control is
 * drawn as the current one. When allDone is true, both text inputs are disabled, but the save
 * button stays enabled.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_caption_goal
import com.telvovia.desktop.generated.resources.fr_caption_goal_amount
import com.telvovia.desktop.generated.resources.fr_save_goal
import com.telvovia.desktop.settings.CurrencyChoiceRow
import org.jetbrains.compose.resources.stringResource

// Content of the goals tab: the goal name and goal amount fields, the currency
// choice and the save button, all driven by the first run model.
@Composable
private fun goalsTabContent(
    m: FirstRunModel,
    allDone: Boolean,
    fm: FocusManager,
    onCurrency: (CurrencyOption) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(pt(6f)))
        PanelSmallCaption(stringResource(Res.string.fr_caption_goal))
        // Each keystroke is written straight into m.goalName. The onNext action only moves
        // keyboard focus through the focus manager and does not change m.goalStep.
        PanelTextField(
            value = m.goalName,
            onValueChange = { m.goalName = it },
            placeholder = m.exampleGoalName,
            enabled = !allDone,
            isFocused = m.goalStep == GoalStep.NAME,
            onNext = { fm.moveFocus(FocusDirection.Next) },
        )
        Spacer(Modifier.height(pt(12f)))
        PanelSmallCaption(stringResource(Res.string.fr_caption_goal_amount))
        // The amount field shows the currency symbol as a prefix; the plain border
        // is drawn only while the amount is not the current step.
        val inputShape = RoundedCornerShape(pt(10f))
        // The third argument to panelSurface is true only during the AMOUNT step, and the border
        // branch below covers every other step. So for any step, exactly one of the two highlight
        // treatments applies.
        val amountMod = Modifier
            .fillMaxWidth()
            .panelSurface(Color.White, pt(10f), m.goalStep == GoalStep.AMOUNT)
            .let {
                if (m.goalStep != GoalStep.AMOUNT) it.border(1.dp, FieldBorder, inputShape)
                else it
            }
        Row(
            amountMod.padding(start = 6.dp, end = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // m.goalTargetText holds only what the user typed. SymbolPrefix is a visual
            // transformation, so the currency symbol appears on screen but never enters the model
            // text. The weight(1f) modifier lets the field take whatever width the currency row
            // leaves over. The decoration box centres the inner text.
            BasicTextField(
                value = m.goalTargetText,
                onValueChange = { m.goalTargetText = it },
                textStyle = TextStyle(Theme.ink, fontSize = ptSp(15f), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center),
                enabled = !allDone,
                singleLine = true,
                modifier = Modifier.weight(1f),
                visualTransformation = SymbolPrefix(MoneyFormatting.currencySymbol),
                cursorBrush = SolidColor(Theme.accent),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.Center) { inner() }
                },
            )
            // A currency the user picks here is reported to the caller through onCurrency, not
            // written by this function.
            CurrencyChoiceRow(m.appModel, Modifier, true, true, onCurrency)
        }
        Spacer(Modifier.height(pt(34f)))
        // Because enabled is allDone || m.canSaveGoal, the button stays clickable once everything
        // is done, even if canSaveGoal is false. Any click always calls m.saveGoalChanges.
        PanelButton(
            label = stringResource(Res.string.fr_save_goal),
            panel = "panel_2",
            element = "save_goal",
            kind = PanelButtonKind.MAIN,
            enabled = allDone || m.canSaveGoal,
            isFocused = m.goalStep == GoalStep.SAVE,
            modifier = Modifier.defaultMinSize(minHeight = pt(46f)),
            fontSize = ptSp(16.8f),
            corner = pt(12f),
            onClick = { m.saveGoalChanges() },
        )
    }
}
