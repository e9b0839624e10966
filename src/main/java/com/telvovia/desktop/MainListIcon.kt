/*
 * Renders a decorative list icon in the caller's tint; the auto-mirrored variant flips in
 * right-to-left layouts.
 */
package com.telvovia.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp

internal object MainListIcon {
    @Composable
    operator fun invoke(tint: Color) {
        Icon(
            Icons.AutoMirrored.Filled.List,
            contentDescription = null,
            modifier = Modifier.size(with(LocalDensity.current) { 18.sp.toDp() }),
            tint = tint,
        )
    }
}
