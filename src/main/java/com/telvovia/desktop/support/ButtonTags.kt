/*
 * Checks the area and button identifiers against a fixed pattern, then forwards valid taps as
 * "button_tapped" events through a sink that can be replaced.
 */
package com.telvovia.desktop.support

/**
 * Button taps. Callers pass stable identifiers (lowercase snake, never free
 * text); an area or identifier not matching [ID] is dropped.
 */
object ButtonTags {
    /** Stable identifier: lowercase letters, digits, underscore, dot; 1-48 chars. */
    val ID = Regex("^[a-z0-9_.]{1,48}$")

    /**
     * The delivery seam for button taps. By default it records through
     * [Stats]; it can be replaced, for example by a recording lambda in tests.
     */
    @Volatile
    var sink: (event: String, attributes: Map<String, String>) -> Unit = { event, attributes ->
        Stats.record(event, attributes)
    }

    /**
     * Record that the user tapped a control. [area] names the panel group;
     * [button] names the control. An optional variant [value] is appended to
     * the identifier as `button.value`.
     */
    fun record(area: String, button: String, value: String? = null) {
        // The joined id must still match ID as a whole, so "save.primary" passes, but a button and
        // value that together exceed 48 characters are dropped.
        val id = if (value == null) button else "$button.$value"
        // Invalid input is dropped silently; for example, the area "Main" fails because of its
        // uppercase letter.
        if (!(ID.matches(area) && ID.matches(id))) return
        sink("button_tapped", mapOf("button" to id, "area" to area))
    }
}
