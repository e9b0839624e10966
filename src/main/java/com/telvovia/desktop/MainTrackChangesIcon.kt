/*
 * Renders a decorative filled track-changes icon in the caller's tint, called through invoke like
 * a plain composable function.
 */
package com.telvovia.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp

internal object MainTrackChangesIcon {
    @Composable
    operator fun invoke(tint: Color) {
        Icon(
            Icons.Filled.TrackChanges,
            contentDescription = null,
            modifier = Modifier.size(with(LocalDensity.current) { 18.sp.toDp() }),
            tint = tint,
        )
    }
}
