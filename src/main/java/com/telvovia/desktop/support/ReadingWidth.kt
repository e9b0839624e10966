/*
 * Keeps reading surfaces at most contentMaxWidth wide and centred. readingWidth centres a child
 * that fills the width up to max, and readingGutter gives the matching edge padding for content
 * spread over the full available width.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp

/**
 * The widest measure a reading surface is allowed to have.
 */
val contentMaxWidth: Dp = 640.dp

/**
 * Centre a surface no wider than [max].
 */
fun Modifier.readingWidth(max: Dp = contentMaxWidth): Modifier =
    this
        .wrapContentWidth(Alignment.CenterHorizontally, unbounded = false)
        .widthIn(max = max)
        .fillMaxWidth()

/**
 * An edge padding that stays at [gutter] while [available] is no wider than [contentMaxWidth],
 * then grows by half the excess so a [contentMaxWidth] column sits centred.
 *
 * The floor is [gutter] and never less.
 */
fun readingGutter(available: Dp, gutter: Dp): Dp {
    // Example: available 800dp and gutter 16dp gives (800 − 640) / 2 = 80, so 96dp; at 500dp the
    // negative half-excess clamps to 0, leaving 16dp.
    val centring = ((available - contentMaxWidth) / 2).coerceAtLeast(0.dp)
    return gutter + centring
}
