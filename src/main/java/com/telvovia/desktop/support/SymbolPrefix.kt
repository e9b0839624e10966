/*
 * Draws a fixed symbol in front of non-empty field text while the stored value stays unchanged,
 * and maps cursor offsets between the stored text and the displayed text.
 */
package com.telvovia.desktop.support

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Shows [symbol] in front of a field's typed text without putting the symbol itself into
 * the field value. Empty text is shown as is.
 */
internal class SymbolPrefix(private val symbol: String) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // With no text the identity mapping is used, so no symbol is drawn.
        if (text.isEmpty()) return TransformedText(text, OffsetMapping.Identity)
        val symbolLen = symbol.length

        val transformed = AnnotatedString(symbol) + text

        val mapping = object : OffsetMapping {
            // Every stored offset shifts right by the symbol's length; with "$", offset 3 maps to
            // 4.
            override fun originalToTransformed(offset: Int): Int = offset + symbolLen
            // Offsets that fall inside the symbol are clamped to 0; with "$", displayed offset 0
            // would give -1 and becomes 0.
            override fun transformedToOriginal(offset: Int): Int = (offset - symbolLen).coerceAtLeast(0)
        }

        return TransformedText(transformed, mapping)
    }
}
