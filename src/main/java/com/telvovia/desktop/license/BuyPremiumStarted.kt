package com.telvovia.desktop.license

// Starts checkout for [plan] in [currency] through the license client.
internal class BuyPremiumStarted(
    private val client: LicenseClient,
    private val plan: String,
    private val currency: String,
) {
    /**
     * Each call starts a new checkout with the plan and currency fixed at construction.
     */
    suspend operator fun invoke(): LicenseClient.CheckoutResult =
        client.startCheckout(plan, currency)
}
