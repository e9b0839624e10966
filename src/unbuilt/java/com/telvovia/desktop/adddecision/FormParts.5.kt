/*
 * Renders the free-text "other" category tile: a clickable tile that, once selected, shows a
 * single-line input, and the input's trimmed text is reported through onSelect as the chosen
 * category. Data flows in a loop. Clicks and keystrokes call onSelect, the caller passes the
 * result back as selection, and two LaunchedEffects match the local text and focus to that value.
 * Clicking an unselected tile clears the text, raises a wantFocus flag and selects "other". The
 * focus request then runs only after recomposition has placed the input.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.support.ReceiptPicture
import com.telvovia.desktop.support.trackedClickable

/**
 * The "other" tile. In every state it keeps the same illustration on top and the same
 * "other" label beneath, so switching between the unselected and the typing state
 * doesn't jump the tile's height. Unselected it's a plain tile reading "other" on its
 * own. Selected, a text input appears beneath it, inviting a category name — typing one
 * commits it (the input lets you keep editing and commit again whenever the text
 * changes), backspacing an empty input deselects it, and Enter just hands focus back to
 * the app. The selected state is green and readable against the light fill.
 */
@Composable
private fun OtherTile(
    selection: String?,
    onSelect: (String) -> Unit,
    trackArea: String,
    name: String,
    onTextFocusChanged: (Boolean) -> Unit,
    modifier: Modifier,
    enabled: Boolean,
) {
    // Selected either because it was picked, or because it holds the category we're editing.
    val selected = selection == "other" || isCustomCategory(selection)
    // The text shown in (and edited within) the typing input.
    val text = remember { mutableStateOf(if (isCustomCategory(selection)) selection ?: "" else "") }
    val focused = remember { mutableStateOf(false) }
    // Whether focus should be pulled into the input once it's rendered.
    val wantFocus = remember { mutableStateOf(false) }
    // One requester is remembered across recompositions, so the focus effect targets the same
    // input that the focusRequester modifier attaches it to.
    val requester = remember { FocusRequester() }
    val focus = LocalFocusManager.current

    // Keep the text in sync with the selection: edit the category being updated, and clear
    // out anything typed but since discarded (deselected — backspaced empty, or an external
    // clear) so no stale text lingers behind it.
    LaunchedEffect(selection) {
        when {
            // The trim comparison keeps typing from being overwritten. Typing "rent " commits
            // "rent", selection comes back as "rent", and that equals the trimmed text, so the
            // trailing space stays in the field. Only a different custom category, such as one set
            // from outside, replaces the text.
            isCustomCategory(selection) && selection != text.value.trim() ->
                text.value = selection ?: ""
            // A plain "other" selection matches neither branch, so the text is left untouched
            // while the tile waits for its first word.
            !selected -> text.value = ""
        }
    }
    // Ask for focus only once the input is actually a focusable target (rendered as part of
    // the selected column).
    LaunchedEffect(wantFocus.value, selected) {
        // Keyed on both values so it runs again when selection catches up and the input is
        // composed. Until then the requester is attached to nothing.
        if (wantFocus.value && selected) {
            // Best effort — if focus can't be pulled, the selection is still made.
            try {
                requester.requestFocus()
            } catch (_: Throwable) {
                // ignore
            }
            // The flag is cleared whether or not focus was obtained, so there is no retry. A later
            // reselection that doesn't come from a click won't pull focus.
            wantFocus.value = false
        }
    }
    TileBody(
        kind = ReceiptPicture.OTHER,
        selected = selected,
        modifier = modifier.trackedClickable(
            area = trackArea,
            button = "choose_category",
            value = "other",
            enabled = enabled,
            role = Role.Button,
        ) {
            // A click on a selected tile deselects it even when a custom category is typed. The
            // selection effect then empties the text.
            if (selected) {
                // Toggle it off.
                onSelect(UNSELECTED)
            } else {
                // Make it active so the input will accept its first word. Just selecting it
                // can't leave a half-typed word behind: `text` is only cleared here, and a
                // word committed before never lingers to be re-applied now.
                text.value = ""
                // The flag is set before selecting, but the order doesn't matter, because the
                // effect waits for selected to become true.
                wantFocus.value = true
                onSelect("other")
            }
        },
    ) {
        if (selected) {
            BasicTextField(
                value = text.value,
                onValueChange = {
                    text.value = it
                    val commit = it.trim()
                    if (commit.isEmpty()) {
                        // Nothing typed (backspaced to empty): put the tile back to normal.
                        onSelect(UNSELECTED)
                    } else {
                        // Every keystroke commits the trimmed text. For example, "  gym" is
                        // reported as "gym", while the field keeps showing the leading spaces.
                        onSelect(commit)
                    }
                },
                singleLine = true,
                enabled = enabled,
                textStyle = TextStyle(
                    color = MintGreen,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                ),
                cursorBrush = SolidColor(MintGreen),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(22.dp)
                    .focusRequester(requester)
                    .onFocusChanged {
                        focused.value = it.isFocused
                        // Reports the input's focus to the caller.
                        onTextFocusChanged(it.isFocused)
                    }
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                            // Only an Enter key-down is consumed, and returning true keeps it from
                            // reaching the field. Enter's key-up and all other keys return false
                            // and pass through.
                            focus.clearFocus()
                            true
                        } else {
                            false
                        }
                    },
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.Center) {
                        // The tile's name acts as a placeholder only while the field is empty. The
                        // Box stacks it beneath the field, and both are centred.
                        if (text.value.isEmpty()) {
                            Text(
                                name,
                                color = MintGreen,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                            )
                        }
                        // inner() is always called, so the cursor and typed text render even when
                        // the placeholder is showing.
                        inner()
                    }
                },
            )
        } else {
            // The unselected label is muted and has no input behind it. This is why the focus
            // effect has to wait for selected before requesting focus.
            Text(
                name,
                color = Muted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
