/*
 * Top level of a decoded what's-new file; a missing "releases" field becomes an empty list.
 */
package com.telvovia.desktop.support

import kotlinx.serialization.Serializable

@Serializable
internal data class WhatsNewFileDto(val releases: List<WhatsNewReleaseDto> = emptyList())
