/*
 * The six category pictures of a receipt row: each knows the category key it stands for and the
 * pale tile it sits on, and ReceiptPictureArt draws its symbol in the receipt ink.
 */
package com.telvovia.desktop.support

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A category's picture. [storageKey] is the category key stored with a diff; [tile] is the fixed
 * pale fill behind the picture (the light-scheme category tint).
 */
enum class ReceiptPicture(val storageKey: String, val tile: Color) {
    COFFEE("coffee", Color(0xFFF3E7D6)),
    DINING("dining", Color(0xFFF7E9DA)),
    SHOPPING("shopping", Color(0xFFF6E4E1)),
    RIDES("transportation", Color(0xFFE2EAF0)),
    FUN("entertainment", Color(0xFFEBE5F2)),
    OTHER("other", Color(0xFFEFEAE0)),
}

/** The symbol of [picture], drawn in [receiptInk] to fill [modifier]'s size. */
@Composable
fun ReceiptPictureArt(picture: ReceiptPicture, modifier: Modifier = Modifier) {
    val symbol: ImageVector = when (picture) {
        ReceiptPicture.COFFEE -> Icons.Filled.LocalCafe
        ReceiptPicture.DINING -> Icons.Filled.Restaurant
        ReceiptPicture.SHOPPING -> Icons.Filled.ShoppingBag
        ReceiptPicture.RIDES -> Icons.Filled.DirectionsCar
        ReceiptPicture.FUN -> Icons.Filled.Celebration
        ReceiptPicture.OTHER -> Icons.Filled.Receipt
    }
    // Decorative: the row around it carries the category's name.
    Icon(symbol, contentDescription = null, modifier = modifier, tint = receiptInk)
}
