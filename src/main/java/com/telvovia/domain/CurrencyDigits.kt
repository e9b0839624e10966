package com.telvovia.domain

import java.util.Currency

/**
 * How many minor-unit digits a currency's amounts carry, and how many of them are shown.
 * Stored amounts ([Money]) use [minorUnitDigits]; a change between currencies with different
 * counts is rescaled by [CurrencyRescale].
 */
object CurrencyDigits {
    /** Codes whose ISO minor units exist on paper but are not used in everyday prices. */
    private val wholeUnitDisplay = setOf("TWD", "HUF", "IDR")

    /**
     * The ISO 4217 minor-unit digits of [code]: 2 for USD, 0 for JPY, 3 for KWD. An unknown code,
     * or one without minor units defined, counts as 2.
     */
    fun minorUnitDigits(code: String): Int =
        runCatching { Currency.getInstance(code.uppercase()).defaultFractionDigits }.getOrNull()?.takeIf { it >= 0 } ?: 2

    /** The fraction digits to show for [code]: 0 for currencies priced in whole units, else [minorUnitDigits]. */
    fun displayDigits(code: String): Int = if (code.uppercase() in wholeUnitDisplay) 0 else minorUnitDigits(code)
}
