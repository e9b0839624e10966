package com.telvovia.desktop.support

import kotlinx.serialization.Serializable

/** Décodage tolérant : seul `id` est requis, les autres champs ont une valeur par défaut. */
@Serializable
internal data class WhatsNewItemDto(
    val id: String,
    val icon: String? = null,
    val title: String = "",
    val body: String = "",
    val platforms: List<String> = emptyList(),
)
