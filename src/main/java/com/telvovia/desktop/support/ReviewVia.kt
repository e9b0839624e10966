/*
 * Names the four places a review request can start, each paired with the lowercase snake_case
 * string reported for it.
 */
package com.telvovia.desktop.support

/**
 * Where a visit to the review flow came from.
 *
 * [wire] is the name reported for each source.
 */
enum class ReviewVia(val wire: String) {
    SETTINGS("settings"),
    MENU_BAR("menu_bar"),
    TRAY("tray"),
    CHECKOUT("checkout"),
}
