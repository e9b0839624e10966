/*
 * Draws a stepper row for a recurring draft's interval: a minus button, the interval described in
 * words, and a plus button. Each tap never changes the draft in place but passes a copy with the
 * adjusted interval to onDraft, so the caller holds the state and must pass the new draft back for
 * the row to update.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.a11y_more
import org.jetbrains.compose.resources.stringResource

// The interval row: a strip with a minus button, the interval text and a plus button.
@Composable
private fun IntervalRow(draft: RecurringDraft, area: String, onDraft: (RecurringDraft) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .background(Theme.surface, RoundedCornerShape(12.dp)).padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The condition interval > 1 keeps decreases from going below 1: at 2, one tap emits a
        // copy with interval 1.
        StepButton("−", "Fewer", area, "down", draft.interval > 1) {
            onDraft(draft.copy(interval = draft.interval - 1))
        }
        val text = RecurrenceWords.interval(draft.frequency, draft.interval)
        // weight(1f) gives the text all the width the two buttons leave, which pushes the plus
        // button to the row's end.
        Text(
            text, Modifier.weight(1f), color = Theme.ink,
            fontSize = 16.sp, textAlign = TextAlign.Center,
        )
        // The condition interval < 99 caps the value at 99: at 98, one tap emits a copy with
        // interval 99.
        StepButton("+", stringResource(Res.string.a11y_more), area, "up", draft.interval < 99) {
            onDraft(draft.copy(interval = draft.interval + 1))
        }
    }
}
