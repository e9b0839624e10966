/*
 * Provides two checkout building blocks: a rounded, full-width action bar whose fill and text
 * colour follow an enabled flag, and text whose width is adjusted so its last line is not a lone
 * word. BalancedText gets a starting width from balancedWidth, which probes the text measurer, and
 * caches it per text, style, available width and density. It then keeps the current width and a
 * retry count in state. Each layout callback may shrink that width, which triggers another layout
 * until the last line holds a space or a limit is reached.
 */
package com.telvovia.desktop.checkout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import kotlin.math.max

/** Full-width accent action bar; drawn in the hairline colour with soft text when disabled. */
@Composable
private fun AccentBar(text: String, enabled: Boolean, tap: Modifier) {
    val fill = if (enabled) Theme.accent else Theme.hairline
    // The tap modifier sits after clip and background but before padding, so its touch area is the
    // whole rounded bar, padding included.
    Box(Modifier.fillMaxWidth().defaultMinSize(minHeight = 52.dp).clip(RoundedCornerShape(14.dp))
            .background(fill).then(tap).padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center) {
        Text(text, color = if (enabled) Theme.onAccent else Theme.inkSoft, fontSize = 17.sp,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/** Text laid out at a balanced width: the starting width comes from [balancedWidth], and while the
 *  rendered last line is a single word the width is narrowed step by step (at most 60 times, never
 *  below half the available width). */
@Composable
fun BalancedText(text: String, style: TextStyle) {
    BoxWithConstraints {
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        val maxPx = constraints.maxWidth
        // This is recomputed only when the text, style, available pixel width or density changes.
        val first = remember(text, style, maxPx, density) {
            // Measure at width w and report (lineCount, last line holds more than one word).
            balancedWidth({ w ->
                val r = measurer.measure(text, style, constraints = Constraints(maxWidth = w))
                // A single-line layout counts as balanced, since there is no separate last line to
                // leave a word alone on.
                r.lineCount to (r.lineCount <= 1 ||
                    text.substring(r.getLineStart(r.lineCount - 1)).trim().contains(' '))
            }, maxPx)
        }
        // Keying on first resets both width and tries whenever a new starting width is computed.
        var width by remember(first) { mutableStateOf(first) }
        var tries by remember(first) { mutableStateOf(0) }
        Text(text, Modifier.width(with(density) { width.toDp() }), style = style, onTextLayout = { r ->
            if (r.lineCount > 1 && tries < 60) {
                val last = text.substring(r.getLineStart(r.lineCount - 1)).trim()
                // Example: maxPx 600 and width 400 gives 400 > 300, so the width shrinks by max(3,
                // 8) = 8 to 392; a width of 100 still shrinks by the floor of 3.
                if (!last.contains(' ') && width > maxPx / 2) {
                    // Every width change causes another layout and another callback, so tries
                    // bounds this loop.
                    tries++
                    width -= max(3, width / 50)
                }
            }
        })
    }
}
