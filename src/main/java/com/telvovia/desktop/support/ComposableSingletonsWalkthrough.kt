/*
 * Builds parts of a walkthrough screen: two receipt-style notes split by a dotted rule, plus text
 * labels for a skip action, an OK action and a save-failed message. ReceiptNoteRows extends
 * ColumnScope, so it only runs inside a Column, which stacks its rows and spacers vertically. It
 * hands each note to the private NoteRow for layout. SkipForNowText and OkText extend RowScope, so
 * callers place them inside a Row. Most text comes from generated string resources.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.walkthrough_checkin
import com.telvovia.desktop.generated.resources.walkthrough_checkin_detail
import com.telvovia.desktop.generated.resources.walkthrough_recap
import com.telvovia.desktop.generated.resources.walkthrough_recap_detail
import com.telvovia.desktop.generated.resources.walkthrough_save_failed
import com.telvovia.desktop.generated.resources.walkthrough_skip_for_now
import org.jetbrains.compose.resources.stringResource

/**
 * Shows the check-in note and then the recap note, each with its own icon and pale tint.
 */
@Composable
fun ColumnScope.ReceiptNoteRows() {
    NoteRow(
        icon = Icons.Filled.Schedule,
        tint = Color(0xFFDDE6F2),
        title = stringResource(Res.string.walkthrough_checkin),
        detail = stringResource(Res.string.walkthrough_checkin_detail),
    )
    // The same 8 dp gap above and below the rule keeps it centred between the two notes.
    Spacer(Modifier.height(8.dp))
    DottedRule()
    Spacer(Modifier.height(8.dp))
    NoteRow(
        icon = Icons.Filled.DateRange,
        tint = Color(0xFFE1EADB),
        title = stringResource(Res.string.walkthrough_recap),
        detail = stringResource(Res.string.walkthrough_recap_detail),
    )
}

/** One note on the receipt: [icon] on a pale [tint] tile, then [title] over [detail]. */
@Composable
private fun NoteRow(icon: ImageVector, tint: Color, title: String, detail: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // A 36 dp tile with a centred 20 dp icon leaves 8 dp of tint on every side.
        Box(Modifier.size(36.dp).background(tint, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            // A null contentDescription means screen readers skip the icon and read the title
            // beside it.
            Icon(icon, contentDescription = null, tint = receiptInk, modifier = Modifier.size(20.dp))
        }
        Column {
            Text(title, color = receiptInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The detail is 13 sp against the title's 15 sp, with 2 dp of top padding between
            // them.
            Text(detail, color = receiptSoft, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
        }
    }
}

@Composable
fun RowScope.SkipForNowText() {
    // This sets Theme.ink as its colour, while OkText and SaveFailedText use the default Text
    // colour.
    Text(stringResource(Res.string.walkthrough_skip_for_now), color = Theme.ink, fontSize = 15.sp)
}

@Composable
fun RowScope.OkText() {
    // This label is a literal, not a string resource, so it does not change with the locale.
    Text("OK")
}

/**
 * It has no Row or Column receiver, so it can go in any composable content.
 */
@Composable
fun SaveFailedText() {
    Text(stringResource(Res.string.walkthrough_save_failed))
}
