package com.telvovia.desktop.support

import kotlinx.serialization.Serializable

// Serializable record of one allocation to a goal.
@Serializable
internal data class AllocationDto(
    val id: String,
    val decisionId: String? = null,
    val goalId: String,
    /** In cents. */
    val amountCents: Long,
    val mode: String,
    /** External transfer id; null when there is none. */
    val externalTransferId: String? = null,
)
