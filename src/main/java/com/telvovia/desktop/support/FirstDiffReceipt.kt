/*
 * The "first diff" receipt: a row of category pictures, an optional item line, the planned and the
 * actually-spent amounts, and the diff they make, printed on receipt paper.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A receipt headed [title]. Tapping a picture calls [onPicture]; [picture] is outlined. The item
 * line ([item], placeholder [itemPlaceholder]) shows only when [itemPlaceholder] is not empty. The amount
 * fields show [amountPlaceholder] while empty, and [diff] (already formatted) follows [diffLabel]. A non-null
 * [onTap] makes the whole receipt tappable. [pictureSize] sizes the picture tiles and
 * [heightScale] stretches the gaps between the receipt's lines.
 */
@Composable
fun FirstDiffReceipt(
    title: String,
    categoryLabels: List<String>,
    picture: ReceiptPicture?,
    onPicture: (ReceiptPicture) -> Unit,
    item: String,
    onItem: (String) -> Unit,
    itemPlaceholder: String,
    plannedLabel: String,
    planned: String,
    onPlanned: (String) -> Unit,
    actualLabel: String,
    actual: String,
    onActual: (String) -> Unit,
    amountPlaceholder: String,
    diffLabel: String,
    diff: String?,
    onTap: (() -> Unit)?,
    pictureSize: Dp,
    heightScale: Float,
) {
    val gap = 4.dp * heightScale
    ReceiptPaper(title, if (onTap != null) Modifier.clickable(onClick = onTap) else Modifier) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            for (kind in ReceiptPicture.entries) {
                // The label under each picture is the category's shown name, in enum order.
                Column(Modifier.clickable { onPicture(kind) }, horizontalAlignment = Alignment.CenterHorizontally) {
                    val shape = RoundedCornerShape(8.dp)
                    Box(
                        Modifier.size(pictureSize).background(kind.tile, shape)
                            .then(if (kind == picture) Modifier.border(2.dp, receiptGreen, shape) else Modifier),
                        contentAlignment = Alignment.Center,
                    ) { ReceiptPictureArt(kind, Modifier.size(pictureSize * 0.6f)) }
                    Text(categoryLabels.getOrElse(kind.ordinal) { "" }, color = receiptSoft, fontSize = 10.sp)
                }
            }
        }
        if (itemPlaceholder.isNotEmpty()) PanelTextField(item, onItem, itemPlaceholder)
        Spacer(Modifier.height(gap))
        PanelCaption(plannedLabel)
        PanelAmountField(planned, onPlanned, amountPlaceholder)
        PanelCaption(actualLabel)
        PanelAmountField(actual, onActual, amountPlaceholder)
        Spacer(Modifier.height(gap))
        DottedRule()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(diffLabel, color = receiptSoft, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(diff.orEmpty(), color = receiptGreen, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}
