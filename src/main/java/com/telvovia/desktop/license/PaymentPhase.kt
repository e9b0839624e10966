/*
 * Declares four phase constants, whose ordinals follow this declaration order.
 */
package com.telvovia.desktop.license

/** Stage of the payment flow. */
enum class PaymentPhase {
    WINDOW,

    CONFIRMING,

    CLOSED,

    BROWSER,
}
