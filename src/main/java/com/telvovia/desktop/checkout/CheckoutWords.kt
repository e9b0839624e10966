package com.telvovia.desktop.checkout

/**
 * The text this client draws around the checkout page. Each field has a default.
 */
data class CheckoutWords(
    val title: String = "Keep the Diff",
    val close: String = "Close",
    val note: String = "Payment by Stripe",
)
