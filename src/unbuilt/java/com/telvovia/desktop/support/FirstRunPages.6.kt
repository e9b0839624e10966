/*
 * Builds the first-run devices illustration, sizing a single DevicesOrbit from the current font
 * scale and taking its colors from Theme.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.welcome_icon
import org.jetbrains.compose.resources.painterResource

/**
 * The "devices" illustration, drawn as a [DevicesOrbit] around the welcome icon.
 * Its height shrinks as the font scale grows, down to 60%. [bleed] is passed
 * through to [DevicesOrbit].
 */
@Composable fun DevicesArt(bleed: Dp = 0.dp) {
    // Dividing by fontScale scales the art inversely to text size: 1.25 gives 0.8, 2.0 gives 0.5
    // clamped to 0.6, and scales below 1 clamp to 1, so the art never grows past its base height.
    val shrink = (1f / LocalDensity.current.fontScale).coerceIn(0.6f, 1f)
    // Only the height is multiplied by shrink; the offset stays at pt(74f) whatever the font
    // scale.
    DevicesOrbit(
        Modifier.fillMaxWidth().height(pt(250f) * shrink),
        sizeScale = LocalWideUnit.current,
        offset = pt(74f),
        icon = painterResource(Res.drawable.welcome_icon),
        false,
        cutoutGlow = Theme.accent.copy(alpha = 0.22f),
        cutoutColor = Theme.background,
        bleed = bleed,
    )
}
