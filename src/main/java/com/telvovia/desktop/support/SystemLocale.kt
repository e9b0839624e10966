package com.telvovia.desktop.support

import java.util.Locale

/**
 * The default locale, captured when this object is first initialized.
 */
object SystemLocale {
    /** The default locale at initialization. */
    val initial: Locale = Locale.getDefault()
}
