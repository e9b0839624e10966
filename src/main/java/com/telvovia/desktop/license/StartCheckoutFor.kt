package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState

/**
 * Start a checkout for a plan in the given currency, with the first-year choice and the optional bearer token.
 */
suspend fun startCheckoutFor(
    client: LicenseClient,
    plan: String,
    currency: String,
    bearer: String?,
    firstYear: MutableState<Boolean>,
) = client.startCheckout(plan, currency, firstYear.value, bearer)
