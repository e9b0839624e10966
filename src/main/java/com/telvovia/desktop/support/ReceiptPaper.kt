/*
 * Draws the receipt look: a pale sheet with a hairline edge whose content is stacked in a column,
 * optionally headed by a title in spaced capitals over a dotted rule, and the dotted rule itself.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme

/**
 * A card on receipt paper. A non-null [title] is printed first, in spaced capitals over a
 * [DottedRule]; [content] follows in the same column, 10dp apart.
 */
@Composable
fun ReceiptPaper(
    title: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(receiptSheetColor)
            .border(0.5.dp, Theme.hairline, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (title != null) {
            Text(title.uppercase(), color = receiptSoft, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.1.sp)
            DottedRule()
        }
        content()
    }
}

/** A full-width dotted line, 1dp high, like the rule between a receipt's sections. */
@Composable
fun DottedRule() {
    Canvas(Modifier.fillMaxWidth().height(1.dp)) {
        val y = size.height / 2
        drawLine(
            color = receiptSoft.copy(alpha = 0.5f),
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 1.dp.toPx(),
            // 2dp dots with 3dp gaps.
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 3.dp.toPx())),
        )
    }
}
