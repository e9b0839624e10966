/*
 * Records install-link flow events through Stats. Each event is tagged with its action and source.
 * `continued` is recorded at most once per `shown`, using one shared flag that `shown` resets.
 */
package com.telvovia.desktop.support

/**
 * Records the steps of the install-link flow ("shown", "email_focus",
 * "continued") under "install_link_flow", each tagged with its source.
 */
object InstallLinkStats {
    /** One nudge appearing. Resets the per-nudge `continued` dedup below. */
    fun shown(source: String) {
        // A new nudge gets its own `continued`.
        continuedSent = false
        // The flag is cleared before recording, so a `continued` that follows this call is
        // recorded again.
        Stats.record("install_link_flow", mapOf("action" to "shown", "source" to source))
    }

    /** The address field receiving focus. */
    fun emailFocus(source: String) {
        // Not deduplicated: every focus is recorded.
        Stats.record("install_link_flow", mapOf("action" to "email_focus", "source" to source))
    }

    /** The person continuing setup — recorded once per [shown]. */
    fun continued(source: String) {
        // Only the first call after the last `shown` is recorded. Because the flag starts false,
        // one call before any `shown` is also recorded.
        if (continuedSent) return
        continuedSent = true
        Stats.record("install_link_flow", mapOf("action" to "continued", "source" to source))
    }

    private var continuedSent = false
}
