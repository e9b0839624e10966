/*
 * Carries a goal's display values as preformatted strings, plus an optional photo; hasKept
 * defaults to true.
 */
package com.telvovia.desktop.license

import androidx.compose.ui.graphics.ImageBitmap

data class UnlockGoal(
    val name: String,
    val amount: String,
    val target: String,
    val photo: ImageBitmap?,
    val hasKept: Boolean = true,
    /** The running "kept so far" total (formatted); empty by default. */
    val keptTotal: String = "",
)
