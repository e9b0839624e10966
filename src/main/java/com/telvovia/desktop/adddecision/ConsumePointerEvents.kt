/*
 * Blocks all pointer input on the modified element by consuming every change in the Initial pass.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.consumePointerEvents() {
    awaitPointerEventScope {
        // Never exits; only cancelling the coroutine ends it.
        while (true) {
            awaitPointerEvent(PointerEventPass.Initial).changes.forEach {
                it.consume()
            }
        }
    }
}
