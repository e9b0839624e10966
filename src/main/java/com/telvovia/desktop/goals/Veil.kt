/*
 * Supplies two blur modifiers: veiled scales its radius with the font scale, while lockedFade uses
 * a fixed alpha and radius.
 */
package com.telvovia.desktop.goals

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Applies the "privacy mode" obfuscation to a numeric readout: when [on], the
 * element is softly blurred.
 *
 * The blur radius grows with the font scale ([LocalDensity]'s `fontScale`) so the
 * veil keeps covering larger text; from a scale of 1.5 on, an extra 1.5× factor
 * is applied for a heavier frost.
 */
@Composable
fun Modifier.veiled(on: Boolean): Modifier {
    if (!on) return this
    val scale = LocalDensity.current.fontScale
    // At scale 1.0 this gives 5 dp and at 1.4 it gives 7 dp. At 1.5 the extra factor lifts it to
    // 11.25 dp, so the radius jumps at that threshold.
    val radius = (5f * scale * (if (scale >= 1.5f) 1.5f else 1f)).dp
    // Unbounded lets the blur spread past the element's bounds instead of clipping at its edges.
    return this.blur(
        radius = radius,
        edgeTreatment = BlurredEdgeTreatment.Unbounded,
    )
}

/**
 * Fade-and-blur treatment for a *locked* goal plan: 60 % opacity and a
 * fixed 2 dp blur. Not font-scale aware.
 */
fun Modifier.lockedFade(on: Boolean): Modifier = if (on) {
    this.alpha(0.6f).blur(radius = 2.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded)
} else this
