/*
 * Builds a history week card from two pieces: accessibility semantics that read a description and
 * run an action labelled by a hint, and a composable that lays out the week name, a count and a
 * total. The content function extends FlowRowScope, so it must be called inside a FlowRow.
 */
package com.telvovia.desktop.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.support.ButtonTags
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.receiptSoft
import java.util.Locale

// Semantics for the week card: reads the description and opens the older week on click.
internal fun weekCardSemantics(
    description: String,
    hint: String,
    onOlderWeek: () -> Unit,
    semantics: SemanticsPropertyReceiver
): Unit {
    semantics.contentDescription = description
    // The hint becomes the spoken label of the click action.
    semantics.onClick(hint) {
        // The tag is recorded before the callback runs.
        ButtonTags.record("history", "open_older_week")
        onOlderWeek()
        // Returning true reports the click as handled.
        true
    }
}

// Leaves the semantics empty so the child is hidden from accessibility services.
internal fun weekCardClearSemantics(clearAndSet: SemanticsPropertyReceiver): Unit {
}

/**
 * The column and the total text are siblings in the flow row, so the total wraps below when space
 * is narrow.
 */
@Composable
private fun FlowRowScope.weekCardContent(
    totalText: String,
    weekName: String,
    locale: Locale,
    countText: String
) {
    Column(
        modifier = Modifier.align(Alignment.Top),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = weekName.uppercase(locale),
            color = receiptSoft,
            fontSize = 12.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            letterSpacing = 1.2.sp
        )
        Text(
            text = countText,
            color = receiptGreen,
            fontSize = 24.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
        )
    }
    // At the same size as the count, only the serif font tells the total apart.
    Text(
        text = totalText,
        color = receiptGreen,
        fontSize = 24.sp,
        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
        fontFamily = FontFamily.Serif
    )
}
