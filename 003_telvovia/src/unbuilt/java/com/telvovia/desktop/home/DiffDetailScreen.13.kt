/*
 * Private composables for the diff editor: a column of four labelled edit fields, an OK button
 * tied to a save-failed flag, and centred text for the date well. Every field reads and writes a
 * MutableState owned by the caller, so edits reach the caller through those states rather than
 * through return values. The date field replaces the stored Instant whenever a new date is picked.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.diff_edit_date
import com.telvovia.desktop.generated.resources.diff_edit_ok
import com.telvovia.desktop.generated.resources.diff_edit_planned
import com.telvovia.desktop.generated.resources.diff_edit_spent
import com.telvovia.desktop.generated.resources.diff_edit_what
import com.telvovia.desktop.support.tracked
import java.time.Instant
import java.time.ZoneId
import org.jetbrains.compose.resources.stringResource

/* ───────────────────────── edit field helpers ───────────────────────── */

/*
 * Fields of the diff editor, stacked inside the receipt paper's column.
 * The ColumnScope receiver is only the paper's content context.
 */
@Composable
@Suppress("UnusedReceiverParameter")
private fun ColumnScope.diffEditFields(
    labelState: MutableState<String>,
    plannedTextState: MutableState<String>,
    spentTextState: MutableState<String>,
    occurredAtState: MutableState<Instant>,
    zone: ZoneId?,
) {
    // Stacks the fields 20 dp apart, in the order they appear on screen.
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        EditField(stringResource(Res.string.diff_edit_what)) { labelEditContent(labelState) }
        EditField(stringResource(Res.string.diff_edit_planned)) { plannedEditContent(plannedTextState) }
        EditField(stringResource(Res.string.diff_edit_spent)) { spentEditContent(spentTextState) }
        // The date well is shown in the given zone, which must be non-null by the time this runs,
        // since !! throws otherwise.
        EditField(stringResource(Res.string.diff_edit_date)) {
            // onPicked is remembered without keys, so the same lambda is passed on every
            // recomposition; it writes the picked Instant straight into occurredAtState.
            DateWell(
                at = occurredAtState.value,
                zone = zone!!,
                onPicked = remember { { picked: Instant -> occurredAtState.value = picked } },
            )
        }
    }
}

@Composable
private fun saveFailedButton(saveFailed: MutableState<Boolean>) {
    // A click sets saveFailed back to false, and the remembered handler is passed through tracked
    // with the names diff_edit and ok_save_failed.
    val onClick = tracked("diff_edit", "ok_save_failed", onClick = remember { { saveFailed.value = false } })
    TextButton(onClick = onClick) {
        Text(stringResource(Res.string.diff_edit_ok), color = Theme.accent, fontWeight = FontWeight.SemiBold)
    }
}

/*
 * Centred date text inside the date well's outlined button; the RowScope
 * receiver is only the button's content context.
 */
@Composable
@Suppress("UnusedReceiverParameter")
private fun RowScope.dateWellText(text: String?) {
    // text must be non-null here, because !! throws on null.
    Text(
        text!!,
        color = Theme.accent,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}
