package com.telvovia.desktop.license

/** Fetch the per-plan price map. */
suspend fun LicenseClient.loadPlanPrices() = prices()
