package com.telvovia.desktop.support

/**
 * Split an amount into three display segments:
 *  - leading: text before the number (e.g. currency symbol)
 *  - digits:  the number itself
 *  - trailing: text after the number (e.g. suffix / annotation)
 */
data class AmountParts(val leading: String, val digits: String, val trailing: String = "")
