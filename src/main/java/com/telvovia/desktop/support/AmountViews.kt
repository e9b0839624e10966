/*
 * Two composables render money amounts. One draws an already split amount (leading symbol, digits,
 * trailing symbol) as a single annotated string. The other pairs a prompt with an editable field
 * that filters each edit before passing it to the caller. The display view takes its pieces from
 * AmountParts, while the entry row reads the symbol and its side from MoneyFormatting. Both use
 * SYMBOL_SCALE, so the symbol is 70% of the digit size in either view.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

// Amount views. The displayed amount is rendered as ONE text run (digits plus
// smaller leading/trailing currency symbol); the entry row shows the symbol
// beside the input. Both flow LTR so symbol, grouping and decimal keep their
// order in every locale.

private const val SYMBOL_SCALE = 0.7f

/** Amount as one run, with a smaller leading/trailing currency symbol. */
@Composable
fun AmountDisplay(
    parts: AmountParts,
    digitsFontSize: TextUnit,
    color: Color,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = FontWeight.Bold,
    fontFamily: FontFamily? = FontFamily.Default,
) {
    // SYMBOL_SCALE.em is relative to the run's current font size, so the symbol keeps its ratio
    // after auto-size steps the text down; for example, 40sp digits shrunk to 20sp give a 14sp
    // symbol.
    val small = SpanStyle(fontSize = SYMBOL_SCALE.em)
    val run = buildAnnotatedString {
        // Empty leading or trailing parts are skipped, so an amount with no symbol becomes plain
        // digits with no empty styled span.
        if (parts.leading.isNotEmpty()) withStyle(small) { append(parts.leading) }
        append(parts.digits)
        if (parts.trailing.isNotEmpty()) withStyle(small) { append(parts.trailing) }
    }
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        BasicText(
            text = run,
            modifier = modifier,
            style = TextStyle(
                color = color,
                fontSize = digitsFontSize,
                fontWeight = fontWeight,
                fontFamily = fontFamily,
            ),
            softWrap = false,
            maxLines = 1,
            // Long amounts shrink instead of getting cut.
            autoSize = TextAutoSize.StepBased(
                minFontSize = digitsFontSize * 0.3f,
                maxFontSize = digitsFontSize,
            ),
        )
    }
}

/** Tappable entry row: prompt label + a bare input next to the locale
 *  currency symbol. Tapping anywhere focuses the field. */
@Composable
fun AmountEntryRow(
    prompt: String,
    value: String,
    onValueChange: (String) -> Unit,
    ink: Color,
    inkSoft: Color,
    digitsFontSize: TextUnit,
    focusRequester: FocusRequester = remember { FocusRequester() },
    nextFocusRequester: FocusRequester? = null,
) {
    // A remembered interaction source with indication = null makes the whole column clickable
    // without a ripple or highlight.
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = interaction, indication = null) {
                // This only works because the same focusRequester is attached to the
                // BasicTextField below, so a tap on the label or spacing moves focus into the
                // input.
                focusRequester.requestFocus()
            },
    ) {
        // The label size comes from digitsFontSize: 32sp digits give a label of about 17sp (32 ×
        // 0.53).
        Text(
            text = prompt,
            color = ink,
            fontSize = digitsFontSize * 0.53f,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(6.dp))
        val symbol = MoneyFormatting.currencySymbol
        val symbolLeading = MoneyFormatting.symbolLeading
        // Defined once on RowScope so that alignByBaseline is available and the cell can be placed
        // before or after the field; 32sp digits give a 22.4sp symbol.
        val symbolCell: @Composable RowScope.() -> Unit = {
            Text(
                text = symbol,
                modifier = Modifier.alignByBaseline(),
                color = inkSoft,
                fontSize = digitsFontSize * SYMBOL_SCALE,
                fontWeight = FontWeight.SemiBold,
            )
        }
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Row {
                if (symbolLeading) symbolCell()
                // The Box joins the baseline alignment, so the smaller symbol sits on the digits'
                // baseline instead of aligning to the top.
                Box(modifier = Modifier.alignByBaseline()) {
                    // When value is empty, a grey "0" is drawn in the same Box beneath the
                    // transparent field and disappears as soon as a character is kept.
                    if (value.isEmpty()) {
                        Text(
                            text = "0",
                            color = inkSoft,
                            fontSize = digitsFontSize,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // The field shows only what the caller passes back as value; if the caller
                    // does not store the filtered text, typing has no visible effect.
                    BasicTextField(
                        value = value,
                        onValueChange = { v ->
                            // Keep only digits and the decimal/grouping separators.
                            onValueChange(
                                v.filter {
                                    // A character is kept if it is a digit (Unicode digits
                                    // included), '.', ',', or equal to the grouping-mark string.
                                    // "1a2.5" becomes "12.5", while repeated separators such as
                                    // "1..2" pass unchanged.
                                    it.isDigit() || it == '.' || it == ',' ||
                                        it.toString() == MoneyFormatting.groupingMark
                                },
                            )
                        },
                        textStyle = TextStyle(
                            color = ink,
                            fontSize = digitsFontSize,
                            fontWeight = FontWeight.SemiBold,
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        cursorBrush = SolidColor(ink),
                        modifier = Modifier
                            // Size the editing cell to its content so the
                            // trailing currency symbol sits right after the
                            // digits. The 24dp floor keeps the caret visible
                            // on an empty field.
                            .width(IntrinsicSize.Min)
                            .widthIn(min = 24.dp)
                            .focusRequester(focusRequester)
                            .defaultMinSize(minHeight = 48.dp)
                            .background(Color.Transparent)
                            .then(
                                nextFocusRequester?.let {
                                    // The next focus target is set only when nextFocusRequester is
                                    // given; otherwise the empty Modifier leaves the default
                                    // traversal.
                                    Modifier.focusProperties { next = it }
                                } ?: Modifier,
                            ),
                    )
                }
                // symbolLeading picks exactly one of the two symbolCell calls, so the symbol
                // appears once, before or after the field.
                if (!symbolLeading) symbolCell()
            }
        }
    }
}
