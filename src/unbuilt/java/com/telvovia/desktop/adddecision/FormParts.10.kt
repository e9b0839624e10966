/*
 * Private Compose pieces for the add-decision form that stack a caption over a control, edit a
 * label and an amount, and pick a team member. The fields hold no text state of their own: the
 * caller owns each value, gets edits through onValueChange, and learns about focus through
 * onFocusChanged callbacks. Keyboard handling differs by field. The label field drops focus on
 * Enter or Tab, while the amount field passes "next" focus to a requester the caller supplies.
 * Text sizes for the amount and team pieces are read from dynamicStringResource keys each time
 * they compose.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.MoneyFormatting

// Labeled field columns ------------------------------------------------------

@Composable
private fun LabeledColumn(
    label: String,
    verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(8.dp),
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    content: @Composable () -> Unit
) {
    // The caption sits above the content, 8dp apart and centered by default, and callers can
    // override both settings.
    Column(verticalArrangement = verticalArrangement, horizontalAlignment = horizontalAlignment) {
        AppText(label, color = Theme.inkSoft, fontSize = 12.sp)
        content()
    }
}

/** Centered label field; ENTER / TAB clear focus. */
@Composable
private fun LabelField(
    value: String,
    onValueChange: (String) -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    focusRequester: FocusRequester = remember { FocusRequester() }
) {
    // Read during composition so the key handler below can clear focus when a key event arrives.
    val focus = LocalFocusManager.current
    BasicTextField(
        value = value,
        onValueChange = { new ->
            onValueChange(new)
        },
        textStyle = TextStyle(color = Theme.ink, fontSize = 16.sp, textAlign = TextAlign.Center),
        cursorBrush = SolidColor(Theme.ink),
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .onFocusChanged { onFocusChanged(it.isFocused) }
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown &&
                    (event.key == Key.Enter || event.key == Key.NumPadEnter || event.key == Key.Tab)
                ) {
                    // The force flag clears focus even from a node that would otherwise keep it.
                    // Returning true consumes the key, so Enter adds no newline and Tab neither
                    // inserts a character nor moves focus elsewhere.
                    focus.clearFocus(force = true)
                    true
                } else false
            },
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The placeholder is drawn in the same centered Box beneath the inner field, so it
                // shows only while value is empty and vanishes with the first typed character.
                if (value.isEmpty()) AppText(AddDecisionStrings.LABEL_PLACEHOLDER, color = Theme.inkSoft, fontSize = 16.sp)
                inner()
            }
        }
    )
}

/**
 * Amount field prefixed by the currency symbol; shows a "0" placeholder
 * while empty, greyed when [placeholderGrey] is set.
 */
@Composable
private fun FormAmountBox(
    value: String,
    onValueChange: (String) -> Unit,
    focusRequester: FocusRequester,
    nextFocusRequester: FocusRequester,
    placeholderGrey: Boolean,
    onFocusChanged: (Boolean) -> Unit = {}
) {
    val symbol = MoneyFormatting.displayedCurrencySymbol
    // The currency symbol and the "0" placeholder both take their size from the add_amount_size
    // key. Typed digits use the fixed 22sp from the text field's own style instead.
    val symbolStyle = TextStyle(fontSize = dynamicStringResource("add_amount_size").sp)
    val digitStyle = TextStyle(fontSize = dynamicStringResource("add_amount_size").sp)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Text(symbol, style = symbolStyle, color = Theme.inkSoft)
        Spacer(Modifier.width(2.dp))
        // With the filter below, pasting "$1,234.50" keeps "1,234.50", and '$' is dropped unless
        // it equals the grouping mark. Moving focus Next from this field goes to
        // nextFocusRequester, so the caller must attach that requester to another focusable node.
        BasicTextField(
            value = value,
            // Keeps only digits, '.', ',' and the displayed grouping mark, so
            // pasted formatted amounts survive.
            onValueChange = { new -> onValueChange(new.filter { it.isDigit() || it == '.' || it == ',' || it.toString() == MoneyFormatting.groupingMark }) },
            textStyle = TextStyle(color = Theme.ink, fontSize = 22.sp),
            cursorBrush = SolidColor(Theme.ink),
            modifier = Modifier
                .focusRequester(focusRequester)
                .focusProperties { next = nextFocusRequester }
                .onFocusChanged { onFocusChanged(it.isFocused) },
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.Center) {
                    // The placeholderGrey flag chooses between inkSoft at 60% alpha and full ink.
                    // This lets a caller make the empty zero look like either a hint or a real
                    // value.
                    if (value.isEmpty()) {
                        Text(
                            "0",
                            style = digitStyle,
                            color = if (placeholderGrey) Theme.inkSoft.copy(alpha = 0.6f) else Theme.ink
                        )
                    }
                    inner()
                }
            }
        )
    }
}

/**
 * A bordered button opens a menu of members. Each item shows the pair's second value, and choosing
 * it reports the pair's first value through onSelected.
 */
@Composable
private fun TeamDropdown(
    selectedName: String,
    members: List<Pair<String, String>>,
    onSelected: (String) -> Unit
) {
    // The open state is remembered across recompositions. It is set to false when the menu is
    // dismissed or an item is chosen.
    var expanded by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // The outer Box lets the DropdownMenu open anchored to the button's position.
    Box {
        Box(
            Modifier
                .border(1.dp, Theme.hairline, shape)
                .background(Color.Transparent, shape)
                .clickable { expanded = true }
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            // An empty selectedName falls back to the team label, so the button always shows some
            // text.
            AppText("${selectedName.ifEmpty { AddDecisionStrings.TEAM_LABEL }} \u25BE", color = Theme.ink, fontSize = dynamicStringResource("add_team_size").sp)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Items appear in list order, and an empty members list opens an empty menu. Each
            // click closes the menu before it calls onSelected.
            members.forEach { member ->
                DropdownMenuItem(
                    text = { AppText(member.second, color = Theme.ink, fontSize = dynamicStringResource("add_team_size").sp) },
                    onClick = { expanded = false; onSelected(member.first) }
                )
            }
        }
    }
}
