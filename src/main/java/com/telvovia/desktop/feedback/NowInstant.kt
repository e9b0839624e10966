/*
 * Wraps Instant.now() as a function value that serves as the dialog's clock.
 */
package com.telvovia.desktop.feedback

import java.time.Instant

/**
 * The wall clock the dialog stamps a sent outcome with.
 */
object NowInstant : () -> Instant {
    override fun invoke() = Instant.now()
}
