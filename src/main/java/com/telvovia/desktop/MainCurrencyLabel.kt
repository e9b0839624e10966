/*
 * Shows the currency symbol from MoneyFormatting as bold 16sp text in the caller's tint.
 */
package com.telvovia.desktop

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.support.MoneyFormatting

internal object MainCurrencyLabel {
    @Composable
    operator fun invoke(tint: Color) {
        Text(
            text = MoneyFormatting.currencySymbol,
            color = tint,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
        )
    }
}
