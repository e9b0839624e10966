/*
 * The fixed colours of the receipt paper and of the small hints printed beside panels. The paper
 * stays a light sheet in both schemes, like a real receipt, so its inks are fixed values; only the
 * hint colour follows the scheme, because it is printed straight on the page background.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.telvovia.desktop.isDark

/** The receipt sheet itself: an off-white with a trace of the brand green. */
val receiptSheetColor: Color = Color(0xFFFCFDF9)

/** Main print on the paper; the same value as the light-scheme ink. */
val receiptInk: Color = Color(0xFF14211A)

/** Secondary print on the paper: captions, labels, faint rules. */
val receiptSoft: Color = Color(0xFF4E5D54)

/** The paper's green for kept amounts, stamps and progress; the light-scheme accent. */
val receiptGreen: Color = Color(0xFF0A482A)

/** The white of a paper card lifted off the page. */
val paperWhite: Color = Color(0xFFFFFFFF)

/** A warm brown for hints and "not sent" notes; lighter on a dark page so it stays legible. */
val hintBrown: Color
    @Composable get() = if (isDark()) Color(0xFFF2B866) else Color(0xFF9A4A00)
