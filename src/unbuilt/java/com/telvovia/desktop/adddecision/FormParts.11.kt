/*
 * Builds pieces of an amount-entry form in Compose: a row pairing a currency-style symbol with an
 * editable single-line text field, plus a tile label looked up from a name map. The row places the
 * symbol on one side of the field and wires the field into focus handling. Edits and focus changes
 * go straight to caller callbacks, so the caller owns the value and the focus state.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme

/**
 * Row content of the amount box: the symbol placed before or after the digits
 * (per `leadingSymbol`) and a single-line text field of width `fieldWidth`.
 * The field takes focus through `focusRequester`; when `nextFocusRequester` is set,
 * it also gets focus properties built from that requester.
 */
@Composable
internal fun formAmountBoxContent(
    leadingSymbol: Boolean,
    symbol: String,
    symbolStyle: TextStyle,
    digitStyle: TextStyle,
    fieldWidth: Dp,
    value: String,
    onValueChange: (String) -> Unit,
    placeholderGrey: Boolean,
    focusRequester: FocusRequester,
    nextFocusRequester: FocusRequester?,
    onFocusChanged: (FocusState) -> Unit,
) {
    // Arrangement.spacedBy(3.dp) keeps a fixed 3 dp gap between the symbol and the field,
    // whichever side the symbol is on.
    Row(
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // This check and the one after the field are exact opposites, so the symbol is drawn
        // exactly once: before the digits when leadingSymbol is true, after them when it is false.
        if (leadingSymbol) formAmountBoxSymbol(symbol, symbolStyle)
        // Typed digits and the cursor always use Theme.ink, whatever color digitStyle carries. The
        // unmodified digitStyle still goes to the decoration box with placeholderGrey.
        val adjusted = digitStyle.copy(color = Theme.ink)
        // When nextFocusRequester is null, the empty Modifier leaves the chain unchanged, so the
        // field gets no extra focus properties.
        BasicTextField(
            value         = value,
            onValueChange = { onValueChange(it) },
            textStyle     = adjusted,
            singleLine    = true,
            cursorBrush   = SolidColor(Theme.ink),
            modifier      = Modifier
                .width(fieldWidth)
                .focusRequester(focusRequester)
                .then(if (nextFocusRequester != null)
                    Modifier.focusProperties { formAmountBoxFocusRequester(nextFocusRequester, this) }
                else Modifier)
                .onFocusChanged { onFocusChanged(it) },
            decorationBox = { inner ->
                formAmountBoxField(value, placeholderGrey, digitStyle, inner)
            },
        )
        if (!leadingSymbol) formAmountBoxSymbol(symbol, symbolStyle)
    }
}

// No-op Boolean callback.
private fun categoryTileGridIgnore(t: Boolean) = Unit

/**
 * Map.getValue throws NoSuchElementException when key is absent, so every key passed here must be
 * in names.
 */
@Composable
private fun categoryTileGridLabel(names: Map<String, String>, key: String) =
    TileLabel(names.getValue(key))
