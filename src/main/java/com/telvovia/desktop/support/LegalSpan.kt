package com.telvovia.desktop.support

/**
 * A single run of text in a laid-out legal-page paragraph, optionally linked and optionally bold.
 */
data class LegalSpan(val text: String, val href: String? = null, val bold: Boolean = false)
