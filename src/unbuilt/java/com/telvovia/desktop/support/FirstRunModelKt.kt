/*
 * Maps each ReceiptPicture to a category key string, where RIDES becomes "transportation" and FUN
 * becomes "entertainment".
 */
@file:JvmName("FirstRunModelKt")

package com.telvovia.desktop.support

val ReceiptPicture.categoryKey: String?
    get() = when (this) {
        ReceiptPicture.COFFEE -> "coffee"
        ReceiptPicture.DINING -> "dining"
        ReceiptPicture.SHOPPING -> "shopping"
        ReceiptPicture.RIDES -> "transportation"
        ReceiptPicture.FUN -> "entertainment"
        // The when has no else branch, so a new ReceiptPicture value fails compilation until it is
        // mapped here.
        ReceiptPicture.OTHER -> null
    }
