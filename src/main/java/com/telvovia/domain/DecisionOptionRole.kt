package com.telvovia.domain

/** Which side of a decision an option stands for. */
enum class DecisionOptionRole(val rawValue: String) {
    /** The option that was considered: it carries the baseline. */
    CONSIDERED("considered"),

    /** The option actually chosen: it carries the actual amount. */
    CHOSEN("chosen");

    companion object {
        /** Null for an unknown raw value. */
        fun fromRawValue(rawValue: String): DecisionOptionRole? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
