package com.telvovia.desktop.license

/** One check on the checkout opened for [code] — [LicenseClient.PollResult]. A thin wrapper over
 *  [LicenseClient.poll]. */
fun pollCheckout(client: LicenseClient, code: String): LicenseClient.PollResult = client.poll(code)
