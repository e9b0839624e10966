/*
 * Decides whether a checkout window may start at a url by parsing it as a URI and allowing either
 * an exact dev-origin match or https on Stripe, its subdomains or the site's two hosts.
 */
package com.telvovia.desktop.checkout

import java.net.URI

object CheckoutAddress {

    private const val STRIPE = "stripe.com"
    private val site = setOf("appsite.example", "www.appsite.example")

    /**
     * Whether a window may start at [url]: https on Stripe or the site, or the
     * same scheme, host and port as [devOrigin]. A url carrying user info is
     * never allowed.
     */
    fun startAllowed(url: String, devOrigin: String? = null): Boolean {
        val u = try {
            URI(url.trim())
        } catch (_: Exception) {
            return false
        }
        // This is checked before the dev origin, so credentials in the url block even a matching
        // origin.
        if (u.rawUserInfo != null) return false
        if (devOrigin != null) {
            if (sameOrigin(u, devOrigin)) return true
        }
        // A relative or opaque url has no host and is refused; the leading dot in the suffix test
        // keeps hosts like notstripe.com out.
        val host = u.host?.lowercase() ?: return false
        return u.scheme == "https" &&
            (host == STRIPE || host.endsWith(".$STRIPE") || host in site)
    }

    private fun sameOrigin(u: URI, origin: String): Boolean {
        val o = try {
            URI(origin)
        } catch (_: Exception) {
            return false
        }
        return u.scheme == o.scheme && u.host == o.host && u.port == o.port
    }
}
