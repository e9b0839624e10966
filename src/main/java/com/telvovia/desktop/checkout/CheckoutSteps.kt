package com.telvovia.desktop.checkout

/**
 * Reports the steps of the checkout window. Every step does nothing by default.
 */
interface CheckoutSteps {
    /** The checkout window was opened. */
    fun windowOpened() {}

    /** The window could not be opened. */
    fun failedToOpen(reason: FailedToOpen) {}

    /** The checkout fell back to the system browser. */
    fun browserFallback(reason: FailedToOpen) {}

    /** For callers with nothing to report to. */
    object None : CheckoutSteps
}
