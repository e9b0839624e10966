/*
 * Turns an Enter or numpad-Enter key-down in the label field into a focus clear and returns true,
 * so Compose stops propagating that event; every other event returns false and goes on to other
 * handlers.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * The Enter handler for the label field. Enter (or numpad Enter) on a
 * key-down commits the field: it clears focus and consumes the event.
 *
 * Key-release (and any other key) is passed through untouched, so the
 * press is consumed on key-down only.
 */
internal class LabelFieldEnterKeyHandler(
    private val focus: FocusManager,
) : (KeyEvent) -> Boolean {

    override operator fun invoke(event: KeyEvent): Boolean {
        // Both tests must hold, so releasing Enter yields false.
        val enter = event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        if (!enter) return false
        // Only focus changes here; the field's text is never read or altered.
        focus.clearFocus()
        return true
    }
}
