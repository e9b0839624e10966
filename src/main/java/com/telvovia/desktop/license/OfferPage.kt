/*
 * Lists the popup's pages, each with the fixed stat string reported for it.
 */
package com.telvovia.desktop.license

/**
 * Which page of the popup the user is on, and the stat name it reports.
 */
enum class OfferPage(val stat: String) {
    OFFER("offer_last_page"),
    PRICES("offer_breakdown"),
    TRIAL("trial_card"),
    DAY3("day3_ending"),
    TAPPED("tapped_feature"),
}
