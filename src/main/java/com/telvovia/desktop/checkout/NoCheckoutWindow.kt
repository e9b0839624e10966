/*
 * A do-nothing CheckoutWindow: it reports itself unavailable, every open returns Unavailable
 * without calling onShown, and close does nothing.
 */
package com.telvovia.desktop.checkout

/** Inert: [isAvailable] is false, and opening it always yields [CheckoutOutcome.Unavailable]. */
object NoCheckoutWindow : CheckoutWindow {
    override val isAvailable = false

    override suspend fun open(
        url: String,
        words: CheckoutWords,
        parent: ParentBounds?,
        onShown: () -> Unit,
    ) = CheckoutOutcome.Unavailable

    override fun close() {}
}
