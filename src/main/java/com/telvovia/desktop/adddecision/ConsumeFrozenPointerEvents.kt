/*
 * Blocks pointer input exactly as consumePointerEvents does: each change is consumed in the
 * Initial pass, so descendants receive it already handled.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

/** Bloquea tap/drag consumiendo todos los eventos de puntero en la pasada inicial. */
internal suspend fun PointerInputScope.consumeFrozenPointerEvents() {
    awaitPointerEventScope {
        while (true) {
            awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
        }
    }
}
