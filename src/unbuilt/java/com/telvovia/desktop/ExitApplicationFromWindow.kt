/*
 * Wraps an ApplicationScope as a no-argument function that exits the application when called.
 */
package com.telvovia.desktop

import androidx.compose.ui.window.ApplicationScope

private class ExitApplicationFromWindow(private val receiver: ApplicationScope) : (() -> Unit) {
    override fun invoke() { receiver.exitApplication() }
}
