package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState

/** Starts a checkout for [plan] in [currency], passing the current first-year choice. */
internal suspend fun startedCheckout(client: LicenseClient, plan: String, currency: String?,
                                     firstYearDelegate: MutableState<Boolean>): LicenseClient.CheckoutResult {
    // The flag is read once here, so toggling it later does not change this checkout.
    return client.startCheckout(plan, currency, firstYearDelegate.value)
}
