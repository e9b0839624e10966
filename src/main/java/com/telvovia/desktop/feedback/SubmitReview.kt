/*
 * Runs a review send on the IO dispatcher with the current field values, then reports the outcome
 * through analytics and either the thank-you name or an inline FAILED error.
 */
package com.telvovia.desktop.feedback

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.ReviewVia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the review off the calling dispatcher and records the outcome — the
 * analytics event, the thank-you naming, or the inline failure note.
 */
suspend fun submitReview(
    via: ReviewVia,
    onSent: () -> Unit,
    send: (String, Int, String, String) -> Boolean,
    name: MutableState<String>,
    rating: MutableState<Int>,
    review: MutableState<String>,
    email: MutableState<String>,
    sending: MutableState<Boolean>,
    thanksFor: MutableState<String>,
    error: MutableState<ReviewError?>
) {
    val ok = withContext(Dispatchers.IO) {
        send(name.value, rating.value, review.value, email.value)
    }
    sending.value = false
    if (ok) {
        reviewEvent("sent", via)
        // Trimmed so stray spaces stay out of the thank-you, and set before onSent runs.
        thanksFor.value = name.value.trim()
        onSent()
    } else {
        reviewEvent("failed", via)
        // The field values are left untouched on failure.
        error.value = ReviewError.FAILED
    }
}
