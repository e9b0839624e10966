/*
 * Puts checkout event recording behind one method; the app instance passes each event name and
 * property map straight to Stats.record.
 */
package com.telvovia.desktop.checkout

import com.telvovia.desktop.support.Stats

/**
 * Records checkout events with their properties; [app] passes them to [Stats].
 */
interface CheckoutStats {
    fun record(event: String, props: Map<String, String>)

    companion object {
        val app: CheckoutStats = object : CheckoutStats {
            override fun record(event: String, props: Map<String, String>) =
                Stats.record(event, props)
        }
    }
}
