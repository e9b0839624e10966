/*
 * Provides the parts of the add-decision form's free-text "other" category tile and a dismiss
 * helper for the goal picker. Three shared MutableState values carry the tile's typed text,
 * whether its field has focus, and a request-focus flag. The click handler flips between
 * selecting, focusing and deselecting based on that text and focus, and the tile content shows
 * either the plain name or a centered one-line field. As the user types, the field reports a
 * category key back through onSelect, so the caller's selection follows the text.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.support.receiptInk
import com.telvovia.domain.Goal

/**
 * A click on an unselected tile selects the key "other" and asks for focus. A click on a selected
 * tile clears the selection only when it is empty and unfocused. For example, a selected tile
 * holding "rent" keeps its selection and only raises the focus request.
 */
private fun otherTileClick(
    selected: Boolean,
    onSelect: (String?) -> Unit,
    text: MutableState<String>,
    focused: MutableState<Boolean>,
    wantFocus: MutableState<Boolean>,
) {
    if (selected) {
        if (otherTileText(text).isEmpty() && !isOtherTileFocused(focused)) onSelect(null)
        else setOtherTileWantFocus(wantFocus, true)
    } else {
        // The key is chosen before any text is typed, so the tile counts as selected while still
        // empty.
        onSelect("other")
        setOtherTileWantFocus(wantFocus, true)
    }
}

/**
 * Every read and write of the three shared states in these functions goes through these accessors.
 */
private fun otherTileText(text: MutableState<String>): String = text.value

private fun setOtherTileText(text: MutableState<String>, s: String) {
    text.value = s
}

private fun isOtherTileFocused(focused: MutableState<Boolean>): Boolean = focused.value

private fun setOtherTileFocused(focused: MutableState<Boolean>, v: Boolean) {
    focused.value = v
}

private fun isOtherTileWantFocus(wantFocus: MutableState<Boolean>): Boolean = wantFocus.value

private fun setOtherTileWantFocus(wantFocus: MutableState<Boolean>, v: Boolean) {
    wantFocus.value = v
}

/** Typed text, centered; empty shows the name as placeholder. */
@Composable
private fun otherTileContent(
    selected: Boolean,
    requester: FocusRequester,
    onTextFocusChanged: (Boolean) -> Unit,
    focus: FocusManager,
    onSelect: (String?) -> Unit,
    enabled: Boolean,
    name: String,
    text: MutableState<String>,
    focused: MutableState<Boolean>,
) {
    // Only a selected tile is editable, and an unselected one shows its name as plain text.
    if (selected) {
        BasicTextField(
            value = otherTileText(text),
            onValueChange = remember(onSelect) {
                { v: String ->
                    setOtherTileText(text, v.replace("\n", " "))
                    // Line breaks are turned into spaces before storing, and the key is then
                    // derived from the cleaned text, so each edit reports the selection again.
                    onSelect(categoryKeyForTyped(otherTileText(text)))
                }
            },
            enabled = enabled,
            singleLine = true,
            textStyle = TextStyle(color = receiptInk, fontSize = 13.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center),
            cursorBrush = SolidColor(receiptInk),
            decorationBox = { inner ->
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    if (otherTileText(text).isEmpty()) {
                        Text(name, color = receiptInk, fontSize = 13.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                    }
                    // The inner field is drawn after the placeholder, so it sits on top of the
                    // name and its cursor stays visible.
                    inner()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(requester)
                .onFocusChanged(
                    remember(onTextFocusChanged) {
                        { focusState ->
                            setOtherTileFocused(focused, focusState.isFocused)
                            // The shared focus flag is updated before the caller is told, so a
                            // following click sees the current focus.
                            onTextFocusChanged(focusState.isFocused)
                        }
                    },
                )
                .onPreviewKeyEvent(
                    remember(focus) {
                        // Enter or Escape leaves the field
                        { event: KeyEvent ->
                            if (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.Escape)) {
                                focus.clearFocus()
                                // Returning true consumes the key, so the field does not also
                                // handle it, and clearing focus fires onFocusChanged with false.
                                true
                            } else {
                                // Other keys pass through to the field unchanged.
                                false
                            }
                        }
                    },
                ),
        )
    } else {
        Text(name, color = receiptInk, fontSize = 13.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
    }
}

/**
 * Closes the picker first, then reports no goal picked.
 */
private fun goalPickerDismiss(onPick: (Goal?) -> Unit, open: MutableState<Boolean>) {
    setGoalPickerOpen(open, false)
    onPick(null)
}
