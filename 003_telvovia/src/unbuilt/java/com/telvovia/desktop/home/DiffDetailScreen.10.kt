/*
 * Draws the delete-diff dialog's confirm button, a red-bordered outlined button whose click runs
 * onDelete wrapped by tracked.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.support.tracked

// Confirm button of the delete-diff dialog; the tracking area depends on the screen that opened it.
@Composable
private fun deleteDiffDialogButton(area: String, onDelete: () -> Unit, red: Color, m: Modifier) {
    // Any area except "add_diff", including an empty one, is reported as "diff_detail"; both
    // branches use the same event name.
    val onD = if (area == "add_diff") tracked("add_diff", "confirm_delete_diff") { onDelete() } else tracked("diff_detail", "confirm_delete_diff") { onDelete() }
    // heightIn sets a 52 dp minimum height, and the content function receives the button's
    // RowScope as this.
    OutlinedButton(
        onClick = onD,
        modifier = m.heightIn(min = 52.dp),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(2.dp, red)
    ) { deleteDiffDialogButtonContent(red, this) }
}
