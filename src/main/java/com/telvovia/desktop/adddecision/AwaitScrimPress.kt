/*
 * Watches scrim pointer events in the Main pass and reports a fresh, unconsumed press outside the
 * card rectangle as a dismiss. It never consumes events, so other handlers still receive them.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Routes the scrim's own presses to the caller's outside-dismiss.
 * A press counts when it is a new press edge (`pressed && !previousPressed`),
 * not already consumed, and lands outside [card]; it then dismisses only
 * if [scrimDismisses] is set and [onDismiss] is given.
 */
internal suspend fun AwaitPointerEventScope.awaitScrimPress(
    scrimDismisses: Boolean,
    onDismiss: (() -> Unit)?,
    card: MutableState<Rect>,
) {
    // The loop has no exit; it ends only when its coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        val press = event.changes.firstOrNull {
            it.pressed && !it.previousPressed && !it.isConsumed
        }
        // The card rect must use the same coordinate space as the press positions.
        if (press != null && scrimDismisses && onDismiss != null
            && press.position !in card.value
        ) {
            onDismiss()
        }
    }
}
