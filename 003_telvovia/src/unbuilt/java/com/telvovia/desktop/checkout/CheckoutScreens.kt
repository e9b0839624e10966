/*
 * Supplies checkout UI pieces: a search for a line-balancing text width, a centered paragraph that
 * uses it, title and body text styles coloured from the theme, and a three-dot bouncing indicator.
 * BalancedText gives balancedWidth a callback that measures the text at a trial pixel width, then
 * converts the chosen width back to dp for the Text. BouncingDots runs from a caller-supplied
 * phase when one is given, and otherwise from its own 1.2-second linear loop.
 */
package com.telvovia.desktop.checkout

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import kotlin.math.PI
import kotlin.math.sin

private const val AREA = "checkout"
private val StarGold = Color(0xFFE3A82B)

/**
 * Binary-searches the narrowest width (≤ [maxWidth]) at which the text wraps into a given
 * number of lines, starting from the line count it takes at [maxWidth]. `measure` reports the
 * line count at a width and whether that width is acceptable.
 */
fun balancedWidth(measure: (Int) -> Pair<Int, Boolean>, maxWidth: Int): Int {
    val naturalLines = measure(maxWidth).first
    // Text that fits on one line, including empty text, has nothing to balance, so it keeps the
    // full width.
    if (naturalLines <= 1) return maxWidth
    // Try the natural line count and up to two lines more.
    val lineCap = naturalLines + 2
    var best = maxWidth
    var capped = naturalLines
    // The passes try exactly three line limits: naturalLines, then naturalLines + 1, then
    // naturalLines + 2.
    while (capped <= lineCap) {
        // Narrowest width that wraps into at most `capped` lines.
        var lo = 1
        var hi = maxWidth
        while (lo < hi) {
            val mid = (lo + hi) / 2
            // This relies on the line count never rising as the width grows. For capped >=
            // naturalLines, hi = maxWidth always meets the limit, so the search ends at a width
            // that fits.
            if (measure(mid).first <= capped) hi = mid else lo = mid + 1
        }
        // For example, if the search settles at hi = 299 with maxWidth = 300, the candidate is
        // 300, not 301.
        val candidate = minOf(maxWidth, hi + 2) // +slack so it can't re-wrap
        // Only the first pass sets best, so the fallback keeps the natural line count instead of
        // adding lines.
        if (capped == naturalLines) best = candidate
        // Accept the first width that `measure` reports as acceptable.
        if (measure(candidate).second) return candidate
        if (capped == lineCap) break
        capped++
    }
    // Nothing accepted — fall back to the width found for the natural line count.
    return best
}

/**
 * Centered paragraph whose width is narrowed to balance its line breaks; see [balancedWidth].
 */
@Composable
fun BalancedText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // This value is in pixels. balancedWidth works in pixels, and only the final result is
        // turned into dp.
        val full = constraints.maxWidth
        val textMeasurer = rememberTextMeasurer()
        // The search measures the text many times, so its result is cached and recomputed only
        // when the text, style or available width changes.
        val width = remember(text, style, full) {
            balancedWidth({ w ->
                val r = textMeasurer.measure(text, style, constraints = Constraints(maxWidth = w))
                // A width counts as acceptable only when the laid-out text does not overflow its
                // constraints.
                r.lineCount to !r.hasVisualOverflow
            }, full)
        }
        Text(
            text = text,
            style = style.copy(textAlign = TextAlign.Center),
            modifier = Modifier.width(with(LocalDensity.current) { width.toDp() }),
        )
    }
}

@Composable
private fun getBodyStyle(): TextStyle {
    val ink = Theme.ink
    return TextStyle(color = ink, fontSize = 16.sp, textAlign = TextAlign.Center, lineHeight = 23.sp)
}

@Composable
private fun getTitleStyle(): TextStyle {
    val ink = Theme.ink
    return TextStyle(color = ink, fontSize = 30.sp, textAlign = TextAlign.Center, lineHeight = 36.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
}

/** Three staggered dots bouncing in a wave, in the accent colour. */
@Composable
fun BouncingDots(phase: Float? = null) {
    // Linear 0…1 loop; each dot lags the previous by a third for the wave. Each dot rises
    // along a sine arch during its third of the loop and rests otherwise.
    val t = phase ?: rememberInfiniteTransition(label = "dots")
        .animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
            label = "t",
        )
        .value
    // A dot is 12 dp and rises at most 14 dp, so 12 + 14 = 26 dp stays inside the 28 dp row when
    // it is bottom-aligned.
    Row(Modifier.height(28.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        repeat(3) { i ->
            val local = ((t - i / 3f) * 3f).let { if (it < 0f) it + 3f else it }
            // Continuing that example, dot 1 has sin(0.5π) = 1, so it is at its full 14 dp lift.
            // Dot 2 is at 2.5, outside 0 to 1, so it rests. Each dot therefore rests for two
            // thirds of the loop.
            val intensity = if (local in 0f..1f) sin(local * PI).toFloat() else 0f
            Box(
                Modifier
                    .offset(y = (-14f * intensity).dp)
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(Theme.accent)
            )
        }
    }
}
