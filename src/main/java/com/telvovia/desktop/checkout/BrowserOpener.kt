package com.telvovia.desktop.checkout

/**
 * Opens a URL in the default browser.
 */
fun interface BrowserOpener {
    /** False when the browser did not open. */
    fun open(url: String): Boolean
}
