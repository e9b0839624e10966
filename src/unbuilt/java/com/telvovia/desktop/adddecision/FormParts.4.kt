/*
 * Draws the parts of a selectable form tile. TileBody gives a rounded, tinted box with an optional
 * picture above a title the caller supplies, and TileLabel is a text style for that title slot.
 * The file-private composition local decides whether the picture appears; it defaults to false, so
 * pictures show unless an enclosing provider sets it to true.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.support.ReceiptPicture
import com.telvovia.desktop.support.ReceiptPictureArt
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.receiptInk

/**
 * When true, tiles leave out their picture and show only their title.
 */
private val LocalFormCompact = compositionLocalOf { false }

/** A centred, single-line label for a tile. */
@Composable
fun TileLabel(text: String) {
    // Turning off softWrap and allowing one line keeps long text on a single line, clipped rather
    // than wrapped, so tiles keep the same height.
    Text(
        text,
        color = receiptInk,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        softWrap = false,
        maxLines = 1,
    )
}

/** A rounded tile in the picture's colour, outlined in green while selected. */
@Composable
private fun TileBody(
    kind: ReceiptPicture,
    selected: Boolean,
    modifier: Modifier,
    title: @Composable () -> Unit,
) {
    // Clip comes before background so the fill follows the 12dp corners. The border always takes
    // 2.5dp and is transparent when unselected, so selecting a tile does not shift its layout.
    Column(
        modifier = modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp))
            .background(kind.tile)
            .border(BorderStroke(2.5.dp, if (selected) receiptGreen else Color.Transparent), RoundedCornerShape(12.dp))
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // In compact mode only the title remains, and the 44dp minimum height keeps the tile at a
        // usable size.
        if (!LocalFormCompact.current) ReceiptPictureArt(kind, Modifier.size(20.dp))
        title()
    }
}
