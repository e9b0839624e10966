/*
 * Serializable record of one recurring rule, where id, both cent amounts, periodUnit, startsOn and
 * status are required, while maxPeriods defaults to 12.
 */
package com.telvovia.desktop.support

import kotlinx.serialization.Serializable

@Serializable
internal data class RecurringRuleDto(
    val id: String,
    val label: String? = null,
    val categoryKey: String? = null,
    val previousCents: Long,
    val newCents: Long,
    val periodUnit: String,
    val startsOn: String,
    val maxPeriods: Int = 12,
    val status: String,
    val lastMaterialisedKey: String? = null,
)
