/*
 * Connects the diff editor's Compose widgets to MutableState holders passed in by the caller and
 * sends edits back to AppModel. Each field composable reads its state's current value and writes
 * every change straight back, so the caller's state is what the save step later reads. saveOnClick
 * takes the already-parsed planned and spent amounts plus label, occurred-at, goal and category
 * from those holders, and calls updateDecision for the decision's id. It then either calls onDone
 * or sets saveFailed. The small *Changed helpers only assign a new value into the matching state.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.diff_edit_save
import com.telvovia.desktop.generated.resources.diff_edit_what_hint
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.receiptInk
import com.telvovia.desktop.support.receiptSoft
import com.telvovia.domain.Decision
import com.telvovia.domain.Money
import java.time.Instant

// Save action and input fields of the diff editor: label, planned and spent
// amounts, occurred-at, goal and category.
private fun SemanticsPropertyReceiver.semanticsHeading() { heading() }

// Saves only when both amounts parsed; a failed save raises the error flag.
private fun saveOnClick(
    planned: Money?,
    spent: Money?,
    appModel: AppModel,
    decision: Decision,
    onDone: () -> Unit,
    label: MutableState<String>,
    occurredAt: MutableState<Instant>,
    goalId: MutableState<String?>,
    categoryKey: MutableState<String?>,
    saveFailed: MutableState<Boolean>,
) {
    // If either amount is null, nothing happens: no update, no onDone, and saveFailed keeps its
    // previous value.
    if (planned != null && spent != null) {
        try {
            appModel.updateDecision(
                decision.id,
                label.value,
                planned,
                spent,
                occurredAt.value,
                goalId.value,
                categoryKey.value,
            )
            // onDone runs only after updateDecision returns without throwing, so a failed save
            // leaves the editor open.
            onDone()
        } catch (e: Exception) {
            // Any Exception from the update ends here, and this flag is the only signal of it;
            // nothing in this code resets it to false.
            saveFailed.value = true
        }
    }
}
@Composable
private fun RowScope.saveLabel(kept: Money?) {
    // kept only picks the colour, accent when non-null and soft ink otherwise; it does not decide
    // whether a click saves.
    Text(
        stringResource(Res.string.diff_edit_save),
        color = if (kept != null) Theme.accent else Theme.inkSoft,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    )

}
private fun categoryKeyChanged(categoryKey: MutableState<String?>, value: String?) {
    categoryKey.value = value
}
private fun goalIdChanged(goalId: MutableState<String?>, value: String?) {
    goalId.value = value
}
@Composable
private fun labelField(label: MutableState<String>) {
    // The text wraps to at most four lines, while the decoration box keeps at least 56 dp of
    // height even when the label is empty.
    BasicTextField(
        value = label.value,
        onValueChange = { label.value = it },
        modifier = Modifier.fillMaxWidth(),
        maxLines = 4,
        textStyle = TextStyle(
            color = receiptInk,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
        ),
        cursorBrush = SolidColor(receiptGreen),
        decorationBox = { inner ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 56.dp)
                    .slip()
                    .padding(14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint shows only while the label is empty, and inner() is drawn after it so
                // the cursor and typed text sit on top.
                if (label.value.isEmpty()) {
                    Text(
                        stringResource(Res.string.diff_edit_what_hint),
                        color = receiptSoft,
                        fontSize = 18.sp,
                    )
                }
                inner()
            }
        },
    )
}
@Composable
private fun plannedField(plannedText: MutableState<String>) {
    // Only the raw typed text is stored here; turning it into Money happens outside this function.
    AmountWell(
        text = plannedText.value,
        onChange = { plannedText.value = it },
    )
}
@Composable
private fun spentField(spentText: MutableState<String>) {
    AmountWell(
        text = spentText.value,
        onChange = { spentText.value = it },
    )
}
private fun occurredAtChanged(occurredAt: MutableState<Instant>, value: Instant) {
    occurredAt.value = value
}
