/*
 * Lays out a goal edit sheet as a name line, a dotted rule, then a row pairing the target amount
 * with a currency chooser. Name and target text live in caller-owned states, and one focus
 * requester lets Tab move from the name line to the amount line.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.goal_editor_name_placeholder
import com.telvovia.desktop.generated.resources.walkthrough_goal_label
import com.telvovia.desktop.generated.resources.walkthrough_target_label
import com.telvovia.desktop.settings.CurrencyChoiceRow
import org.jetbrains.compose.resources.stringResource

// Content of the goal edit sheet: the goal name line, the target amount and the currency choice.
@Composable
private fun ColumnScope.GoalEditSheetContent(
    model: FirstRunModel,
    editFocus: FocusRequester,
    editNameState: MutableState<String>,
    editTargetState: MutableState<String>
) {
    // Delegating to the caller's states means every keystroke writes back to them, so the text
    // outlives this composable's recomposition.
    var editName by editNameState
    var editTarget by editTargetState
    // Tab requests focus on editFocus, which the amount line below is bound to, so the requester
    // must stay attached there.
    TextLine(
        label = stringResource(Res.string.walkthrough_goal_label).uppercase(),
        value = editName,
        onValueChange = { editName = it },
        placeholder = stringResource(Res.string.goal_editor_name_placeholder),
        onTab = { editFocus.requestFocus() }
    )
    DottedRule()
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the amount line whatever width the currency row leaves.
        Box(modifier = Modifier.weight(1f)) {
            // The placeholder is the currency symbol followed by 0, so it follows the symbol
            // MoneyFormatting reports.
            AmountLine(
                label = stringResource(Res.string.walkthrough_target_label).uppercase(),
                value = editTarget,
                onValueChange = { editTarget = it },
                placeholder = "${MoneyFormatting.currencySymbol}0",
                focus = editFocus
            )
        }
        Spacer(Modifier.widthIn(min = 10.dp))
        // The lambda handed to onCurrencyCodeChanged reads editTarget when it runs, so the model
        // gets the target text as typed at that moment.
        CurrencyChoiceRow(
            appModel = model.appModel,
            allowHide = true,
            onChooseCurrency = { model.onCurrencyCodeChanged(it) { editTarget } }
        )
    }
}
