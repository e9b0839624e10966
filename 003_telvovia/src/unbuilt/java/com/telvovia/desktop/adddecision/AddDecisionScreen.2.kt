/*
 * Composable pieces of the add-decision form: a full-width accent submit button, and boxes that
 * either show a plan's fixed label and planned amount or offer editable fields. The editable
 * fields are bound to MutableState holders owned by the caller, and edits flow back by assigning
 * to those states. Focus requesters are passed down from the caller so fields can be focused or
 * chained. A focus handler keeps "0" as the shown actual amount whenever that field is left empty.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.tracked
import com.telvovia.domain.Plan

@Composable
internal fun PrimaryFormButton(
    text: String,
    id: String,
    enabled: Boolean = true,
    area: String? = "add_diff",
    onClick: () -> Unit,
) {
    // The button runs the handler returned by tracked for this area and id, not onClick directly;
    // area defaults to "add_diff" and may be null.
    val actualOnClick = tracked(area, id, onClick = onClick)
    Button(
        onClick = actualOnClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = Theme.accent,
            contentColor = Theme.onAccent,
        ),
    ) {
        Text(
            text = text,
            fontSize = 14.sp,
            color = Theme.onAccent,
        )
    }
}

// Shows the anchored plan's label read-only, or an editable label field when there is no plan.
@Composable
private fun PlanLabelContent(
    plan: Plan?,
    labelFocusRequester: FocusRequester,
    labelState: MutableState<String>,
    textFieldFocusedState: MutableState<Boolean>,
) {
    if (plan != null) {
        FormBox {
            Text(
                text = plan.label,
                color = Theme.ink,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
    } else {
        LabelField(
            labelState.value,
            remember { { value: String -> labelState.value = value } },
            remember { { focused: Boolean -> textFieldFocusedState.value = focused } },
            labelFocusRequester,
        )
    }
}

@Composable
private fun PlannedAmountBox(plan: Plan) {
    // The planned amount is stored in cents and shown only through MoneyFormatting, so this box
    // never edits it.
    FormBox(minHeight = 44.dp) {
        Text(
            text = MoneyFormatting.string(plan.plannedCents),
            color = Theme.ink,
            fontSize = 24.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun BaselineAmountBox(
    baselineFocusRequester: FocusRequester,
    actualFocusRequester: FocusRequester,
    baselineTextState: MutableState<String>,
) {
    // Both requesters go to FormAmountBox in this order, baseline first and then actual.
    FormAmountBox(
        baselineTextState.value,
        remember { { value: String -> baselineTextState.value = value } },
        baselineFocusRequester,
        actualFocusRequester,
    )
}

// Clears the placeholder "0" while the actual amount is being edited and restores it when left empty.
private fun onActualTextFocusChanged(actualTextState: MutableState<String>, focused: Boolean) {
    // Focusing a field holding "0" clears it to "", and leaving it with "" sets it back to "0";
    // any other text, such as "12", is left as it is.
    if (focused && actualTextState.value == "0") {
        actualTextState.value = ""
    }
    if (!focused && actualTextState.value.isEmpty()) {
        actualTextState.value = "0"
    }
}
