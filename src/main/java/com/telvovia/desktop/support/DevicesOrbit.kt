/*
 * Draws device mock-ups circling a centred app icon on dashed rings, with the page's fade colour
 * softening the top and bottom edges. The composable picks a three- or four-ring table by the
 * width it is given and paints every dashed path on one canvas. It then stacks one full-size layer
 * per ring, rotated by that ring's angle, with its devices placed at even angles and
 * counter-rotated. A single infinite transition supplies one angle per ring, and none exists while
 * still. Both the canvas and the layers take radii from ringRadius, so devices sit exactly on
 * their dashed paths.
 */
package com.telvovia.desktop.support

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Animation for the Devices panel: device drawings riding concentric orbit
 * rings around the app icon at the centre, each ring at its own speed and
 * direction. Narrow panels use a three-ring version, wide ones four rings.
 */
private enum class OrbitKind { PHONE, TABLET, LAPTOP, DESKTOP, WATCH }

/**
 * `radius` and `scale` are multiplied by `unit`, so the whole orbit scales
 * together with it instead of using fixed dp distances.
 */
private data class OrbitRing(
    val radius: Float,
    val scale: Float,
    val seconds: Int,
    val direction: Float,
    val offset: Float,
    val kinds: List<OrbitKind>,
)

/**
 * Three rings for narrow panels: radii grow outward, directions alternate and each ring carries
 * its own device count, so devices are spaced 120°, 90° and 72° apart.
 */
private val PhoneRings = listOf(
    OrbitRing(
        radius = 78f, scale = 0.42f, seconds = 45, direction = -1f, offset = 0f,
        listOf(
            OrbitKind.PHONE,
            OrbitKind.TABLET,
            OrbitKind.WATCH,
        ),
    ),
    OrbitRing(
        radius = 132f, scale = 0.52f, seconds = 30, direction = 1f, offset = 24f,
        listOf(
            OrbitKind.LAPTOP,
            OrbitKind.PHONE,
            OrbitKind.DESKTOP,
            OrbitKind.TABLET,
        ),
    ),
    OrbitRing(
        radius = 196f, scale = 0.62f, seconds = 60, direction = -1f, offset = 11f,
        listOf(
            OrbitKind.DESKTOP,
            OrbitKind.WATCH,
            OrbitKind.LAPTOP,
            OrbitKind.PHONE,
            OrbitKind.TABLET,
        ),
    ),
)

/**
 * Four rings for panels at least 600 dp wide; the first three keep the narrow set's durations of
 * 45, 30 and 60 seconds, so a ring index spins at the same speed in both layouts.
 */
private val WideRings = listOf(
    OrbitRing(
        radius = 82f,
        scale = 0.46f,
        seconds = 45,
        direction = -1f,
        offset = 0f,
        listOf(
            OrbitKind.PHONE,
            OrbitKind.TABLET,
            OrbitKind.WATCH,
            OrbitKind.LAPTOP,
        ),
    ),
    OrbitRing(
        radius = 150f, scale = 0.56f, seconds = 30, direction = 1f, offset = 18f,
        listOf(
            OrbitKind.LAPTOP,
            OrbitKind.PHONE,
            OrbitKind.DESKTOP,
            OrbitKind.TABLET,
            OrbitKind.WATCH,
            OrbitKind.PHONE,
        ),
    ),
    OrbitRing(
        radius = 230f, scale = 0.66f, seconds = 60, direction = -1f, offset = 9f,
        listOf(
            OrbitKind.DESKTOP,
            OrbitKind.WATCH,
            OrbitKind.LAPTOP,
            OrbitKind.PHONE,
            OrbitKind.TABLET,
            OrbitKind.DESKTOP,
            OrbitKind.PHONE,
        ),
    ),
    OrbitRing(
        radius = 320f, scale = 0.74f, seconds = 80, direction = 1f, offset = 31f,
        listOf(
            OrbitKind.TABLET,
            OrbitKind.LAPTOP,
            OrbitKind.PHONE,
            OrbitKind.DESKTOP,
            OrbitKind.WATCH,
            OrbitKind.TABLET,
            OrbitKind.LAPTOP,
            OrbitKind.PHONE,
        ),
    ),
)

/**
 * Outline and bar colour shared by every device drawing.
 */
private val OrbitFrame = Color(0xFF1F3A2D)

@Composable
internal fun DevicesOrbit(
    modifier: Modifier,
    /** dp per radius unit. */
    unit: Float,
    /** The centred app-icon footprint; the inner ring clears it. */
    iconSize: Dp,
    /** Icon drawn at the orbit's centre and on each device screen. */
    icon: Painter,
    /** Draws the devices without spinning. */
    still: Boolean,
    /** Colour of the dashed orbit paths. */
    ringColor: Color,
    /** Colour the top and bottom edges fade into. */
    fadeColor: Color,
    /** Extra width on each side that the orbit is laid out past its bounds. */
    bleed: Dp = 0.dp,
) {
    // The orbit spills `bleed` past each side; only the top and bottom edges
    // fade out.
    BoxWithConstraints(
        modifier = modifier
            // Measure the content `bleed` wider on each side and centre it
            // back onto the reported width.
            .layout { measurable, constraints ->
                val bleedPx = (bleed * 2f).roundToPx()
                // The child is forced to exactly maxWidth plus both bleeds, so the
                // BoxWithConstraints scope below sees that wider maxWidth, and the 600 dp check
                // counts the bleed.
                val placeable = measurable.measure(
                    constraints.copy(
                        minWidth = constraints.maxWidth + bleedPx,
                        maxWidth = constraints.maxWidth + bleedPx,
                    ),
                )
                // Only the panel width is reported to the parent, so neighbours are laid out as if
                // the bleed were not there.
                layout(constraints.maxWidth, placeable.height) {
                    // Shifting left by one bleed centres the wider child; for example, with bleed
                    // 10 dp at density 2, bleedPx is 40 and the child is placed at x = -20.
                    placeable.place(-bleedPx / 2, 0)
                }
            }
            .clipToBounds()
            // Fade the top and bottom 24 dp into `fadeColor` so the rings
            // don't end in hard straight lines.
            .drawWithContent {
                // The content is drawn first so the two gradient strips land on top of the rings
                // and devices.
                drawContent()
                val fade = 24.dp.toPx()
                // Top strip, fully fadeColor at y = 0 and transparent 24 dp down.
                drawRect(
                    brush = Brush.verticalGradient(
                        listOf(fadeColor, fadeColor.copy(alpha = 0f)),
                        startY = 0f,
                        endY = fade,
                    ),
                    size = Size(size.width, fade),
                )
                // Bottom strip, the mirror of the top one, ending fully opaque at the bottom edge.
                drawRect(
                    brush = Brush.verticalGradient(
                        listOf(fadeColor.copy(alpha = 0f), fadeColor),
                        startY = size.height - fade,
                        endY = size.height,
                    ),
                    topLeft = Offset(0f, size.height - fade),
                    size = Size(size.width, fade),
                )
            },
    ) {
        // Ring table chosen by the bleed-inclusive width; the rest of the layout indexes rings by
        // position only.
        val rings = if (maxWidth >= 600.dp) WideRings else PhoneRings
        // Nothing animates while `still` is set.
        val turns = if (still) {
            // With no angles, every rotation below falls back to 0, drawing devices at their
            // resting positions.
            null
        } else {
            // Called only while not still, so switching still on drops the transition and
            // switching it off creates a new one that starts from angle 0.
            rememberOrbitTurns()
        }
        // The orbit paths: a dashed circle through each device ring.
        Canvas(modifier = Modifier.matchParentSize()) {
            // Dashes of 4 dp on and 4 dp off at a 1 dp line width, converted to pixels at draw
            // time.
            val stroke = Stroke(
                width = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(4.dp.toPx(), 4.dp.toPx()),
                ),
            )
            // Each circle is centred on the canvas, which is the same centre the ring layers
            // rotate about, so paths and devices coincide.
            rings.indices.forEach { i ->
                drawCircle(
                    color = ringColor,
                    radius = ringRadius(rings, unit, iconSize, i).dp.toPx(),
                    center = Offset(size.width / 2, size.height / 2),
                    style = stroke,
                )
            }
        }
        // The centre icon.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(iconSize * 0.23f),
                ),
        ) {
            // Same painter, size and corner ratio as the device screens, clipped so the shadow's
            // rounded shape matches the image.
            Image(
                painter = icon,
                contentDescription = null,
                modifier = Modifier
                    .size(iconSize)
                    .clip(RoundedCornerShape(iconSize * 0.23f)),
            )
        }
        // Rings are emitted after the centre icon, so devices pass over the icon rather than under
        // it.
        rings.forEachIndexed { i, ring ->
            // Inner ring lifted clear of the icon.
            val r = ringRadius(rings, unit, iconSize, i)
            // graphicsLayer rotates about the layer's centre by default, so rotating this
            // full-size box swings every device around the icon centre.
            Box(
                modifier = Modifier
                    // The ring fills the box (so its center IS the icon's
                    // center, whatever the icon size); each device sits `r`
                    // from it at an even angle and is counter-rotated to stay
                    // upright.
                    .matchParentSize()
                    .graphicsLayer { rotationZ = (turns?.get(i)?.value ?: 0f) * ring.direction },
            ) {
                // Device angle is offset plus an even share of 360°, minus 90°; for the second
                // narrow ring (offset 24, four kinds), j = 0 gives -66°, just right of straight up
                // because y grows downward, and j = 1 gives 24°.
                ring.kinds.forEachIndexed { j, kind ->
                    val theta = Math.toRadians(
                        (ring.offset + 360.0 * j / ring.kinds.size - 90.0),
                    )
                    // Each device box starts centred and is pushed r dp along theta, so r is the
                    // distance from the icon centre to the device's own centre.
                    Box(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .offset(
                                x = (r * cos(theta)).toFloat().dp,
                                y = (r * sin(theta)).toFloat().dp,
                            )
                            .graphicsLayer {
                                // The negated ring angle cancels the parent layer's rotation about
                                // the device's own centre, leaving only its position changing.
                                rotationZ = -(turns?.get(i)?.value ?: 0f) * ring.direction
                            },
                    ) {
                        // Device size scales with both unit and the ring's scale; outer rings have
                        // larger scales, so their devices draw bigger.
                        OrbitDevice(kind, unit * ring.scale, icon)
                    }
                }
            }
        }
    }
}

/** One rotation per wide ring, indexed like [WideRings]; the phone rings use
 *  the leading entries by index. */
@Composable
private fun rememberOrbitTurns(): List<State<Float>> {
    // One transition drives every ring, so all angles advance on the same frame clock.
    val spin = rememberInfiniteTransition(label = "devices orbit")
    // Every wide ring gets a rotation even in the narrow layout, where the fourth is never read;
    // each runs linearly from 0 to 360° over its ring's seconds and restarts.
    return WideRings.map { ring ->
        spin.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = ring.seconds * 1000,
                    easing = LinearEasing,
                ),
            ),
            label = "ring ${ring.radius}",
        )
    }
}

/** Ring radius in dp. The innermost ring is pushed out to at least half the
 *  icon plus a device allowance plus 12 dp, so its devices clear the icon. */
private fun ringRadius(rings: List<OrbitRing>, unit: Float, iconSize: Dp, index: Int): Float =
    if (index == 0) {
        // The device allowance treats a device as 40 units across at the inner ring's scale.
        val device = 40f * rings[0].scale * unit
        // For example, narrow rings at unit 1 with a 120 dp icon give 60 + 16.8 + 12 = 88.8, which
        // beats 78, so the inner ring moves out; with a 96 dp icon the sum is 76.8 and 78 stands.
        maxOf(rings[0].radius * unit, iconSize.value / 2 + device + 12f)
    } else {
        // Outer rings are never pushed, so a large icon can bring the inner ring close to, or
        // past, the second.
        rings[index].radius * unit
    }

@Composable
private fun OrbitDevice(kind: OrbitKind, k: Float, icon: Painter) {
    // Outline width is 3 units scaled by k but never under 1 dp; for example, k = 0.3 gives 0.9,
    // which is raised to 1 dp.
    val line = max(1f, 3f * k).dp
    // Each kind is a white screen plus optional dark bars (a base, a stand, or straps above and
    // below), all sized in units multiplied by k.
    when (kind) {
        OrbitKind.PHONE -> OrbitDeviceScreen(k, line, icon, 46f, 82f, 12f, 24f, 6f)
        OrbitKind.TABLET -> OrbitDeviceScreen(k, line, icon, 88f, 70f, 8f, 46f, 11f)
        OrbitKind.LAPTOP -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            OrbitDeviceScreen(k, line, icon, 84f, 58f, 5f, 44f, 10f)
            OrbitDeviceBar(k, 104f, 7f, 2f)
        }
        OrbitKind.DESKTOP -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            OrbitDeviceScreen(k, line, icon, 88f, 62f, 5f, 44f, 10f)
            OrbitDeviceBar(k, 30f, 10f, 2f)
        }
        OrbitKind.WATCH -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            OrbitDeviceBar(k, 22f, 9f, 2f)
            OrbitDeviceScreen(k, line, icon, 42f, 50f, 11f, 22f, 6f)
            OrbitDeviceBar(k, 22f, 9f, 2f)
        }
    }
}

/**
 * The screen is a white rounded rectangle outlined in the frame colour, with the icon centred
 * inside; all lengths are unit values multiplied by k.
 */
@Composable
private fun OrbitDeviceScreen(
    k: Float,
    line: Dp,
    icon: Painter,
    w: Float,
    h: Float,
    corner: Float,
    iconSize: Float,
    iconCorner: Float,
) {
    Box(
        modifier = Modifier
            .size(width = (w * k).dp, height = (h * k).dp)
            .background(Color.White, RoundedCornerShape((corner * k).dp))
            .border(line, OrbitFrame, RoundedCornerShape((corner * k).dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is drawn at iconSize units and clipped to its own corner radius, independent of
        // the screen's corner.
        Image(
            painter = icon,
            contentDescription = null,
            modifier = Modifier
                .size((iconSize * k).dp)
                .clip(RoundedCornerShape((iconCorner * k).dp)),
        )
    }
}

/**
 * A solid rounded bar in the frame colour with no outline, used as a laptop base, a desktop stand
 * or a watch strap.
 */
@Composable
private fun OrbitDeviceBar(k: Float, w: Float, h: Float, corner: Float) {
    Box(
        modifier = Modifier
            .size(width = (w * k).dp, height = (h * k).dp)
            .background(OrbitFrame, RoundedCornerShape((corner * k).dp)),
    )
}
