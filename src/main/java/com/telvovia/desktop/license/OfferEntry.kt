/*
 * Lists the three ways the pricing popup can be opened.
 */
package com.telvovia.desktop.license

enum class OfferEntry { FIRST_TIME, DAY3, TAPPED }
