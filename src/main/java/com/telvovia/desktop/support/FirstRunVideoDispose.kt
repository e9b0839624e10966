/*
 * Returned from a DisposableEffect, so Compose calls model.leave() when the effect leaves
 * composition or its keys change.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.DisposableEffectResult

/** Leaves the video model when the effect is disposed. */
class FirstRunVideoDispose(
    private val model: FirstRunVideoModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.leave()
    }
}
