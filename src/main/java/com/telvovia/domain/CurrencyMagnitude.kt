package com.telvovia.domain

/**
 * How many major units of a currency make a milestone's "1": the power of ten nearest to one US
 * dollar's worth, so "100 kept" means about a hundred dollars' worth in every currency (¥10,000,
 * ₩100,000). Currencies near the dollar, and unknown or null codes, scale by 1.
 */
object CurrencyMagnitude {
    private val scales = mapOf(
        "HKD" to 10L, "INR" to 100L, "JPY" to 100L, "KRW" to 1_000L,
        "PHP" to 100L, "THB" to 100L, "TWD" to 100L, "VND" to 10_000L,
    )

    fun majorScale(currencyCode: String?): Long = scales[currencyCode?.uppercase()] ?: 1L
}
