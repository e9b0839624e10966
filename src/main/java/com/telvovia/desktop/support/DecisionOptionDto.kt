/*
 * Serializable record of one decision option: role, optional label, amount in cents.
 */
package com.telvovia.desktop.support

import kotlinx.serialization.Serializable

@Serializable
internal data class DecisionOptionDto(
    val role: String,
    val label: String? = null,
    val amountCents: Long,
)
