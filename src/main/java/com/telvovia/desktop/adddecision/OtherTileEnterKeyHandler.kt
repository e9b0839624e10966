/*
 * Handles keys for the Other tile's input exactly as the label field handler does: an Enter or
 * numpad-Enter key-down clears focus through the shared FocusManager and reports the event
 * handled, and all other events are left unhandled.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * The Enter handler for the "Other" tile's input. Enter (or numpad Enter)
 * on a key-down clears focus and consumes the event.
 *
 * Key-release (and any other key) passes through untouched so the press
 * is consumed on key-down only.
 */
internal class OtherTileEnterKeyHandler(
    private val focus: FocusManager,
) : (KeyEvent) -> Boolean {

    override operator fun invoke(event: KeyEvent): Boolean {
        // A KeyUp of Enter fails this test, so a single press triggers only one focus clear.
        val enter = event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        if (!enter) return false
        focus.clearFocus()
        return true
    }
}
