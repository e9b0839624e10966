package com.telvovia.desktop.support

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

private val TRACK_WIDTH = 48.dp
private val TRACK_HEIGHT = 28.dp
private val THUMB_INSET = 3.dp

/**
 * A Material3-style switch drawn on a [Canvas]: track fill, an optional
 * outline border and the thumb, all taken from [colors]. The thumb of a
 * checked switch sits at the end side of the layout, so it mirrors in RTL.
 * The switch draws only; it handles no input itself.
 */
@Composable
fun MirroredSwitch(
    checked: Boolean,
    colors: SwitchColors,
    modifier: Modifier = Modifier,
) {
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val trackColor = if (checked) colors.checkedTrackColor else colors.uncheckedTrackColor
    val thumbColor = if (checked) colors.checkedThumbColor else colors.uncheckedThumbColor
    val borderColor = if (checked) colors.checkedBorderColor else colors.uncheckedBorderColor

    Canvas(modifier.size(TRACK_WIDTH, TRACK_HEIGHT)) {
        val trackHeightPx = size.height
        // A radius of half the height makes both ends fully round.
        val cornerRadius = CornerRadius(trackHeightPx / 2f, trackHeightPx / 2f)

        drawRoundRect(color = trackColor, cornerRadius = cornerRadius)
        // A fully transparent border is skipped rather than drawn.
        if (borderColor.alpha > 0f) {
            val strokeWidth = 1.5.dp.toPx()
            // A stroke is centred on its path, so the rectangle is inset by half the stroke width
            // on every side to keep the whole border inside the canvas instead of clipping its
            // outer half.
            drawRoundRect(
                color = borderColor,
                topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f),
                size = Size(size.width - strokeWidth, size.height - strokeWidth),
                cornerRadius = cornerRadius,
                style = Stroke(strokeWidth),
            )
        }

        // With the 28dp track this gives a 14dp − 3dp = 11dp radius, leaving a 3dp gap above and
        // below the thumb.
        val thumbRadius = trackHeightPx / 2f - THUMB_INSET.toPx()
        // In LTR the checked thumb sits on the right; RTL mirrors this.
        val thumbOnRight = checked != isRtl
        // The centre sits half a track height from either end, so the side gap matches the top and
        // bottom gap.
        val thumbCenterX =
            if (thumbOnRight) size.width - trackHeightPx / 2f else trackHeightPx / 2f
        drawCircle(
            color = thumbColor,
            radius = thumbRadius,
            center = Offset(thumbCenterX, trackHeightPx / 2f),
        )
    }
}
