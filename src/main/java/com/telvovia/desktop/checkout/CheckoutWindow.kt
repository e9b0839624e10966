package com.telvovia.desktop.checkout

/**
 * Shows a checkout URL inside the app and reports back how it ended.
 */
interface CheckoutWindow {
    /** Whether a checkout window can be shown at all. */
    val isAvailable: Boolean

    /**
     * Shows [url] and suspends until the window is done.
     *
     * [words] is the text drawn around the page, [parent] is where the calling
     * window sits on the screen, and [onShown] runs once the window is visible.
     */
    suspend fun open(
        url: String,
        words: CheckoutWords = CheckoutWords(),
        parent: ParentBounds? = null,
        onShown: () -> Unit = {},
    ): CheckoutOutcome?

    /** Takes the window down if it is up. */
    fun close()
}
