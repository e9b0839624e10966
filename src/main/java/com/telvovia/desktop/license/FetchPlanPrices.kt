package com.telvovia.desktop.license

/** Ask the server for the live plan prices. A thin wrapper over [LicenseClient.prices]. */
fun fetchPlanPrices(client: LicenseClient): Map<String, LicenseClient.PlanPrices>? = client.prices()
