package com.telvovia.desktop

import androidx.compose.ui.window.ApplicationScope

/**
 * Ends the application through its ApplicationScope.
 */
private class ExitApplicationFromMenu(private val receiver: ApplicationScope) : (() -> Unit) {
    /**
     * This ends the whole application and every open window.
     */
    override fun invoke() { receiver.exitApplication() }
}
