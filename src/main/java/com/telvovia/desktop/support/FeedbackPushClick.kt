/*
 * Holds one process-wide AtomicLong, starting at zero, that any thread can read or update
 * atomically.
 */
package com.telvovia.desktop.support

import java.util.concurrent.atomic.AtomicLong

object FeedbackPushClick {
    val sentAt = AtomicLong(0L)
}
