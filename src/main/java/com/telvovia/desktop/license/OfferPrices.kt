/*
 * Pairs plan prices from LicenseClient with a currency formatter; from() builds one only when
 * pay-now and lifetime amounts both exist.
 */
package com.telvovia.desktop.license

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.floor
import kotlin.math.pow

/**
 * The live prices, formatted for `currency`.
 */
class OfferPrices(currency: String, private val p: LicenseClient.PlanPrices, val payNow: Double, val lifetime: Double) {
    private val format = NumberFormat.getCurrencyInstance(Locale.getDefault()).apply {
        this.currency = Currency.getInstance(currency.uppercase())
        // Digits are pinned to the currency's own decimals; an unknown currency code makes
        // Currency.getInstance throw.
        maximumFractionDigits = this.currency.defaultFractionDigits
        minimumFractionDigits = this.currency.defaultFractionDigits
    }
    val trial = p.annual
    val monthly = p.monthly
    val firstYear = p.annualFirstYear
    fun money(value: Double): String = format.format(value)
    fun perMonth(yearly: Double): String {
        val scale = 10.0.pow(format.maximumFractionDigits)
        // Rounds down to the currency's smallest unit, and 1e-6 absorbs float error: 99.99 / 12 =
        // 8.3325 becomes 833.25, which floors to 8.33.
        return format.format(floor(yearly / 12.0 * scale + 1e-6) / scale)
    }

    companion object {
        fun from(currency: String, p: LicenseClient.PlanPrices?): OfferPrices? =
            if (p?.annualNow != null && p.lifetime != null) OfferPrices(currency, p, p.annualNow!!, p.lifetime!!) else null
    }
}
