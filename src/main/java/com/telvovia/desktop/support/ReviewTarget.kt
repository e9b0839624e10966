/*
 * Supplies the store review destination and its fallback list, but here both are empty, so callers
 * always get null and nothing to try.
 */
package com.telvovia.desktop.support

const val MICROSOFT_STORE_BUILD = false

/**
 * The URI a "leave a review" action should open, or null when there is no store review
 * destination.
 */
fun microsoftStoreReviewUri(): String? = null

/**
 * Fallback URIs for when [microsoftStoreReviewUri] can't be opened, in the order to try them.
 */
fun microsoftStoreFallbackUris(): List<String> = emptyList()
