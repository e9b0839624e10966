/*
 * Keeps one app-wide review request in Compose snapshot state, so readers recompose when it is set
 * or cleared, and a new request replaces any pending one.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Shared request to open the review flow, holding where it came from.
 * `null` when no request is pending.
 */
object ReviewRequest {
    var via: ReviewVia? by mutableStateOf(null)
}
