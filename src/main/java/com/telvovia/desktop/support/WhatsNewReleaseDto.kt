/*
 * Serializable release entry; a missing items field decodes as an empty list.
 */
package com.telvovia.desktop.support

import kotlinx.serialization.Serializable

@Serializable
internal data class WhatsNewReleaseDto(
    val version: String,
    val items: List<WhatsNewItemDto> = emptyList(),
)
