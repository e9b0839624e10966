/*
 * The text and amount fields of the first-run panels, with their captions and the column that
 * stacks a panel. Both fields share one look: a rounded surface box with a hairline border that
 * turns into an accent ring while [glow] marks the field as the step to fill.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme

/** A panel's content, stacked full width with 12dp between its parts. */
@Composable
fun PanelColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
}

/** The label above a panel field. */
@Composable
fun PanelCaption(text: String) {
    Text(text, Modifier.padding(bottom = 6.dp), color = Theme.inkSoftOnSage, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/** A smaller, spaced-capitals label above a field in a tight group. */
@Composable
fun PanelSmallCaption(text: String) {
    Text(
        text.uppercase(),
        Modifier.padding(bottom = 4.dp),
        color = Theme.inkSoftOnSage,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.8.sp,
    )
}

/** A one-line text field showing [placeholder] while empty; the keyboard's Next runs [onDone]. */
@Composable
fun PanelTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean = true,
    glow: Boolean = false,
    onDone: () -> Unit = {},
) {
    PanelField(value, onValueChange, placeholder, enabled, glow, KeyboardType.Text, onDone, Modifier)
}

/**
 * An amount field: only digits and the decimal/grouping marks are kept, and the currency symbol
 * is shown in front of typed digits. With [autoFocus] it takes the keyboard focus when shown.
 */
@Composable
fun PanelAmountField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean = true,
    glow: Boolean = false,
    autoFocus: Boolean = false,
) {
    val focus = remember { FocusRequester() }
    // Keyed on the flag, so focus is asked for again each time the field becomes the step.
    LaunchedEffect(autoFocus) { if (autoFocus) focus.requestFocus() }
    PanelField(
        value,
        { typed -> onValueChange(typed.filter { it.isDigit() || it == '.' || it == ',' || it.toString() == MoneyFormatting.groupingMark }) },
        placeholder, enabled, glow, KeyboardType.Decimal, {}, Modifier.focusRequester(focus),
        SymbolPrefix(MoneyFormatting.currencySymbol),
    )
}

@Composable
private fun PanelField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    glow: Boolean,
    keyboard: KeyboardType,
    onNext: () -> Unit,
    modifier: Modifier,
    transformation: VisualTransformation = VisualTransformation.None,
) {
    val shape = RoundedCornerShape(10.dp)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(color = Theme.ink, fontSize = 16.sp),
        cursorBrush = SolidColor(Theme.accent),
        visualTransformation = transformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { onNext() }),
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 44.dp)
            .background(Theme.surface, shape)
            .border(if (glow) 2.dp else 1.dp, if (glow) Theme.accent else Theme.hairline, shape),
        decorationBox = { inner ->
            Box(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), contentAlignment = Alignment.CenterStart) {
                // The placeholder sits under the field only while nothing is typed.
                if (value.isEmpty()) Text(placeholder, color = Theme.inkSoft, fontSize = 16.sp)
                inner()
            }
        },
    )
}
