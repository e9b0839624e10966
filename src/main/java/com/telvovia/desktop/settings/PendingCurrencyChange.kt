/*
 * Bundles a currency code with from and to integers; equality compares all three.
 */
package com.telvovia.desktop.settings

internal data class PendingCurrencyChange(val code: String, val from: Int, val to: Int)
