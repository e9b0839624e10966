/*
 * Shows a first-run step that pairs a summary of the planned amount with a field where the user
 * types that amount, and writes each edit back to the model's planned text.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalFocusManager
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_you_planned
import com.telvovia.domain.Money
import org.jetbrains.compose.resources.stringResource

@Composable
private fun PlanCheckIn(model: FirstRunModel) {
    // Read here during composition, because the onDone callback runs outside composition and
    // cannot read a composition local itself.
    val focusManager = LocalFocusManager.current
    val label = model.plannedLabel
    // A null planned amount is formatted as Money.zero, so the summary always shows a figure.
    val planned = stringResource(Res.string.fr_you_planned, MoneyFormatting.string(model.plannedAmount ?: Money.zero))
    // The field shows and updates model.plannedText, and pressing done clears focus from it.
    val answer: @Composable () -> Unit = {
        EightyDpField(
            value = model.plannedText,
            onValueChange = { model.plannedText = it },
            placeholder = { Text("0.00", style = FigureStyle.copy(color = C.text3)) },
            textStyle = FigureStyle,
            onDone = { focusManager.clearFocus() },
        )
    }
    TwoColumns(
        labelWidth = pt(71f),
        summary = { planSummary(label = label, planned = planned) },
        answer = { answer() },
    )
}
