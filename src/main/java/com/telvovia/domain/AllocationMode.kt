package com.telvovia.domain

/** How an allocation reaches its goal. */
enum class AllocationMode(val rawValue: String) {
    /** Earmarked towards the goal; no money moves. */
    VIRTUAL("virtual"),

    /** Moved to the goal by a real transfer, named by the allocation's externalTransferId. */
    TRANSFER("transfer");

    companion object {
        /** Null for an unknown raw value. */
        fun fromRawValue(rawValue: String): AllocationMode? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
