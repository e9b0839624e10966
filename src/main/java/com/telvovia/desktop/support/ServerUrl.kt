/*
 * The address of the product's own server. The system property telvovia.server overrides it, the
 * same switch FeedbackClient and UsageMessage read, so a development run can point every client
 * at another server.
 */
package com.telvovia.desktop.support

/** Base address of the product server, without a trailing slash. */
object ServerUrl {
    /** Read on every access, so setting the property redirects later requests without a restart. */
    val base: String
        get() = System.getProperty("telvovia.server")
            ?.takeIf { it.isNotBlank() }
            ?.trimEnd('/')
            ?: "https://production.example"
}
