package com.telvovia.desktop.checkout

/** How a checkout ended. */
enum class CheckoutOutcome {
    /** The window closed. */
    Closed,

    /** A hint that checkout completed, not a verified receipt. */
    CompletedHint,

    /** The player cancelled. */ Cancelled,

    /** Sent to the browser instead of the native window. */ OpenedInBrowser,

    /** The checkout page or the browser fallback failed. */ Failed,

    /** No window could open here. */
    Unavailable,
}
