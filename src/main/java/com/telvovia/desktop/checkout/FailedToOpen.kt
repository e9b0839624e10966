/*
 * Fixed reasons the checkout window failed to show, each paired with a snake_case word.
 */
package com.telvovia.desktop.checkout

/** Why the checkout window could not be shown; [word] is its string form. */
enum class FailedToOpen(val word: String) {
    NOT_AVAILABLE("not_available"),
    WOULD_NOT_START("would_not_start"),
    PAGE_FAILED("page_failed"),
    LOAD_TIMEOUT("load_timeout"),
}
