package com.telvovia.desktop.license

/** Open a checkout to buy [plan] in [currency]. A thin wrapper over [LicenseClient.startCheckout]. */
fun startCheckout(client: LicenseClient, plan: String, currency: String): LicenseClient.CheckoutResult =
    client.startCheckout(plan, currency)
