/*
 * Lays out the add-decision pane body inside a column: the category block, an optional note, the
 * revealed amount stamp, then a row of caller-supplied buttons beside a cancel button. The note,
 * revealed amount and edit flag are read from shared MutableStates, so whoever owns those states
 * changes what this pane shows.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Money
import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.tracked

// Content of the two-pane row on the add-decision screen: the frozen category block,
// the note, the revealed amount stamp, the action buttons and the outlined cancel button.
@Composable
private fun ColumnScope.PaneContent(
    frozen: @Composable (@Composable () -> Unit) -> Unit,
    categoryBlock: @Composable () -> Unit,
    noteState: MutableState<String?>,
    revealedState: MutableState<Money>,
    isRevealed: Boolean,
    onDismiss: () -> Unit,
    buttons: @Composable () -> Unit,
    editingState: MutableState<Boolean>,
) {
    // Delegated reads happen during composition, so any write to these three states recomposes
    // this content.
    val note by noteState
    val revealed by revealedState
    val editing by editingState
    // The category block is handed to the caller's frozen wrapper, which decides how and whether
    // it is drawn.
    frozen { categoryBlock() }
    // A local copy is needed because a delegated property cannot be smart-cast; a null note drops
    // the text entirely.
    val text: String? = note
    if (text != null) Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = Theme.inkSoft,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
    // The amount is passed on every composition, whether or not isRevealed is set.
    DiffStamp(revealed)
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
        // With cancel shown, both weight(1f) children split the row evenly; without it, the
        // buttons box is the only weighted child and takes the full width.
        Box(modifier = Modifier.weight(1f)) { buttons() }
        // The cancel button is offered only before the diff is revealed and outside edit mode.
        if (!isRevealed && !editing) {
            // The cancel click goes through tracked with the labels "add_diff" and "cancel" around
            // onDismiss.
            OutlinedButton(
                onClick = tracked("add_diff", "cancel") { onDismiss() },
                border = BorderStroke(1.5.dp, Theme.accent),
                modifier = Modifier.weight(1f).heightIn(min = 46.dp),
            ) {
                Text("Cancel", style = MaterialTheme.typography.titleMedium, color = Theme.accent)
            }
        }
    }
}
