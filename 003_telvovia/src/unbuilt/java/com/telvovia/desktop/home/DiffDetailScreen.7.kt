/*
 * Renders an editable money amount and detects whether the locale uses a 24-hour clock. The amount
 * field is controlled: the caller owns the string, and an edit reaches onChange only after the
 * filter below accepts it, so a rejected keystroke leaves the shown value unchanged. The clock
 * check formats 15:00 in the default locale's short time style and inspects the text.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.receiptInk
import com.telvovia.desktop.support.receiptSoft
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * The editable amount with the currency symbol placed before or after the digits, as
 * [MoneyFormatting.symbolLeading] says. The field keeps a minimum height of 48dp.
 */
@Composable
private fun AmountEntry(value: String, onChange: (String) -> Unit) {
  val symbol = MoneyFormatting.currencySymbol
  Row(
      horizontalArrangement = Arrangement.spacedBy(3.dp),
      verticalAlignment = Alignment.Bottom,
  ) {
    // This check and the one after the field are opposites, so the symbol appears exactly once, on
    // the side symbolLeading picks.
    if (MoneyFormatting.symbolLeading) {
      // With the row bottom-aligned, the 6dp bottom padding lifts the 22sp symbol off the lower
      // edge beside the 32sp digits.
      Text(text = symbol, color = receiptSoft, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
          modifier = Modifier.padding(bottom = 6.dp))
    }
    // The intrinsic minimum width makes the field grow and shrink with its text, but never below
    // 24dp.
    BasicTextField(
        value = value,
        onValueChange = { s ->
          // Digits, one decimal mark, and at most two decimals
          if (s.all { it.isDigit() || it == ',' || it == '.' } && s.count { it == ',' || it == '.' } <= 1) {
            // The check above allows at most one mark, so the first one found is the only one.
            val dec = s.firstOrNull { it == ',' || it == '.' }
            // Counts characters after the mark. For "12,345" the mark is at index 2, so 6-2-1=3
            // and the edit is dropped, while "12,34" gives 2 and passes. An empty string has no
            // mark and is accepted, which clears the field.
            if (dec == null || (s.length - s.indexOf(dec) - 1) <= 2) onChange(s)
          }
        },
        modifier = Modifier.width(IntrinsicSize.Min).widthIn(min = 24.dp).defaultMinSize(minHeight = 48.dp),
        textStyle = TextStyle(color = receiptInk, fontSize = 32.sp, fontWeight = FontWeight.SemiBold),
        singleLine = true,
        cursorBrush = SolidColor(receiptInk),
        decorationBox = { inner ->
          Box(contentAlignment = Alignment.CenterEnd) {
            // The placeholder draws only while the value is empty, and the inner field is drawn
            // over it in the same end-aligned box.
            if (value.isEmpty()) Text("0,00", fontSize = 32.sp, color = receiptSoft)
            inner()
          }
        },
    )
    if (!MoneyFormatting.symbolLeading) {
      Text(text = symbol, color = receiptSoft, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
          modifier = Modifier.padding(bottom = 6.dp))
    }
  }
}

/** True when the locale's short time format shows 15:00 without a "3", i.e. a 24-hour clock. */
private fun is24HourClock(): Boolean =
    DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        .withLocale(Locale.getDefault())
        .format(LocalTime.of(15, 0))
        .let { !it.contains("3") }
