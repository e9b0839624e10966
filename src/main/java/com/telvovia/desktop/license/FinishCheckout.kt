/*
 * Completes a checkout session and ignores any value completeCheckout returns.
 */
package com.telvovia.desktop.license

/** Complete the checkout for session [sid] with [code]. */
suspend fun finishCheckout(client: LicenseClient, sid: String, code: String) {
    client.completeCheckout(sid, code)
}
