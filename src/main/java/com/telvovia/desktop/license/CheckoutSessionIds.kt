/*
 * Recognises Checkout Session IDs, either as a whole string or inside the raw path of a link.
 */
package com.telvovia.desktop.license

import java.net.URI

/**
 * Reading Checkout Session IDs out of links.
 */
object CheckoutSessionIds {

    /** A Checkout Session ID: `cs_live_` or `cs_test_` followed by 8 to 200
     *  letters or digits. */
    fun isSessionId(id: String): Boolean =
        Regex("cs_(?:live|test)_[A-Za-z0-9]{8,200}").matches(id)

    /** The session ID found in the path of [url], or null when it carries none. */
    fun fromUrl(url: String): String? {
        val path = runCatching { URI(url).rawPath }.getOrNull() ?: return null
        // For /pay/cs_test_abcd1234, the slash passes the lookbehind and the ID is returned; a URL
        // that cannot be parsed has already returned null above.
        return ID.find(path)?.groupValues?.get(1)
    }

    // The lookbehind refuses an ID glued onto a preceding letter, digit or underscore.
    private val ID = Regex("(?<![A-Za-z0-9_])(cs_(?:live|test)_[A-Za-z0-9]{8,200})")

}
