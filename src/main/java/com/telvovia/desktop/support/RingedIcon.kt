/*
 * Draws a badge of three nested circles, all sized from one diameter, with the caller's content
 * centred in the innermost disc.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme

/** A symbol centred in two accent-tinted circles around a surface-coloured disc. */
@Composable
fun RingedIcon(size: Dp = 96.dp, content: @Composable () -> Unit) {
    // The outer ring fills the whole size at 10% accent alpha, so it is 96dp across with the
    // default.
    Box(Modifier.size(size).background(Theme.accent.copy(alpha = 0.10f), CircleShape), contentAlignment = Alignment.Center) {
        // The middle circle is 74% of size (about 71dp by default) at 16% alpha, which leaves the
        // outer ring as a band about 12.5dp wide.
        Box(Modifier.size(size * 0.74f).background(Theme.accent.copy(alpha = 0.16f), CircleShape), contentAlignment = Alignment.Center) {
            // The inner disc is 48% of size (about 46dp by default) in the surface colour, hiding
            // the tint beneath it and leaving a middle band also about 12.5dp wide.
            Box(Modifier.size(size * 0.48f).background(Theme.surface, CircleShape), contentAlignment = Alignment.Center) {
                content()
            }
        }
    }
}
