/*
 * Lays out a label and amount as one row, or stacked when the user's font scale is large, and
 * wraps a delete dialog in a Compose Dialog. DeleteDiffDialog reads its red colour once, then
 * passes that colour and all of its own arguments unchanged to DeleteDiffDialogBody, so the keep
 * and delete actions always come from the caller.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.telvovia.desktop.support.receiptInk
import java.util.Locale

@Composable
private fun AmountRow(label: String, amount: String) {
    // At large font scales the label sits above the amount instead of beside it.
    val stacked = LocalDensity.current.fontScale >= 1.5f
    if (stacked) {
        // Both layouts keep a 48 dp minimum height and merge their children, so the label and
        // amount are read as one accessibility node.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 48.dp)
                .semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.Center,
        ) {
            // Locale.ROOT makes the uppercasing independent of the default locale, so a Turkish
            // default does not change how "i" becomes uppercase.
            Text(
                text = label.uppercase(Locale.ROOT),
                color = receiptInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.6.sp,
            )
            Text(
                text = amount,
                color = receiptInk,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 48.dp)
                .semantics(mergeDescendants = true) {},
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the label all width left after the amount and the 8 dp gap, which
            // pushes the amount to the right edge.
            Text(
                text = label.uppercase(Locale.ROOT),
                modifier = Modifier.weight(1f),
                color = receiptInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.6.sp,
            )
            Text(
                text = amount,
                color = receiptInk,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
fun DeleteDiffDialog(
    totalDown: String,
    goalLine: String?,
    onKeep: () -> Unit,
    onDelete: () -> Unit,
    area: String? = "diff_detail",
) {
    // The colour is resolved here in the caller's composition and handed to the dialog content as
    // a value.
    val red = deleteRed()
    // Dismissing the dialog keeps the diff.
    Dialog(onDismissRequest = onKeep) {
        // The area defaults to "diff_detail", may be null and is passed through as given.
        DeleteDiffDialogBody(totalDown, goalLine, area, onKeep, onDelete, red)
    }
}
