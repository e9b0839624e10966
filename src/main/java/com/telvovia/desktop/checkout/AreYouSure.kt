/*
 * Lists the notice's three states, each paired with a lowercase word.
 */
package com.telvovia.desktop.checkout

/**
 * The states of the "are you sure?" notice, each with its [word].
 */
enum class AreYouSure(val word: String) {
    NEITHER("neither"),
    EMAIL_ONLY("email_only"),
    REVIEW_ONLY("review_only"),
}
