/*
 * Shows the celebration when a savings goal is complete: a confetti burst drawn on a Canvas, a
 * window-wide layer that replays it, a tilted "nice work" stamp and a play-again button.
 * GoalConfetti drives one Animatable from zero to a total time in seconds. Every frame it works
 * out each piece's position, rotation and alpha from that elapsed value, and it calls onDone when
 * the run finishes. WindowConfettiLayer restarts the burst whenever its host's key changes.
 * LocalWindowConfetti lets descendants reach that host.
 */
package com.telvovia.desktop.goals

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.goal_nice_work
import com.telvovia.desktop.generated.resources.goal_play_again
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.receiptSheetColor
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.domain.Goal
import com.telvovia.domain.Money
import kotlin.math.sin
import kotlin.random.Random
import org.jetbrains.compose.resources.stringResource

/** True when the goal has a positive target and its allocation has reached it. */
fun Goal.isComplete(): Boolean = targetCents > Money.zero && allocatedCents >= targetCents

/**
 * Colours are given out by piece index in turn, so 140 pieces over 5 colours gives 28 of each.
 */
private val ConfettiColors = listOf(
    Color(0xFF4F7866),
    Color(0xFFA8D5BA),
    Color(0xFFE8B04B),
    Color(0xFFD9826B),
    Color(0xFFF2E6C9),
)

private const val ConfettiCount = 140
/**
 * Extra seconds added after a normal-length burst while the pieces fade to nothing.
 */
private const val ConfettiFadeTail = 0.6f

/** Builds the confetti pieces from a fixed seed, so every burst looks the same. */
private fun confettiPieces(): List<Piece> {
    // The seed is fixed, so each call returns the same pieces, even when remember(key) rebuilds
    // the list.
    val rng = Random(24301)
    // Maps nextFloat's [0, 1) onto [from, until).
    fun r(from: Float, until: Float): Float = from + rng.nextFloat() * (until - from)
    // x is a fraction of the width, delay is in seconds, spin is in radians per second, and size
    // is in dp.
    return List(ConfettiCount) { i ->
        Piece(
            x = r(0f, 1f),
            drift = r(-0.12f, 0.12f),
            speed = r(0.7f, 1.3f),
            spin = r(-8f, 8f),
            size = r(5f, 10f),
            delay = r(0f, 0.5f),
            color = ConfettiColors[i % ConfettiColors.size],
        )
    }
}

/**
 * The confetti burst. [key] restarts the burst each time it changes; [onDone] fires
 * once the burst has fully faded.
 */
@Composable
fun GoalConfetti(key: Int, seconds: Float = 2.0f, onDone: () -> Unit) {
    val pieces = remember(key) { confettiPieces() }
    // A quick celebration gets a proportionally quicker fade.
    val tail = if (seconds < 1.5f) seconds * 0.34f else ConfettiFadeTail
    // For example, seconds 2.0 gives tail 0.6 and total 2.6. Seconds 1.0 gives tail 0.34 and total
    // 1.0, so the fade falls inside the burst instead of after it.
    val total = if (seconds < 1.5f) seconds else seconds + ConfettiFadeTail
    // Keyed on key, so each new key starts a fresh Animatable at 0. LaunchedEffect(key) then
    // cancels the old run and starts again.
    val elapsed = remember(key) { Animatable(0f) }
    LaunchedEffect(key) {
        elapsed.animateTo(
            total,
            tween(durationMillis = (total * 1000).toInt(), easing = LinearEasing),
        )
        // Reached only when animateTo completes. If the key changes or the composable leaves, the
        // coroutine is cancelled and onDone is skipped.
        onDone()
    }
    Canvas(Modifier.fillMaxSize()) {
        // Reading the value inside the draw scope redraws the Canvas on every animation frame.
        val t = elapsed.value
        // Goes from 1 to 0 over the closing tail so the pieces fade out.
        val alpha = ((total - t) / tail).coerceIn(0f, 1f)
        for (p in pieces) {
            val local = t - p.delay
            if (local <= 0f) continue
            // Starts slightly above the top edge. With seconds 2 and speed 1, fall reaches 1.05 at
            // local 2.0 and the piece stops being drawn.
            val fall = -0.05f + (local / seconds) * p.speed * 1.1f
            if (fall >= 1.05f) continue
            // Horizontal fraction made of the base x, a linear drift and a sine wobble of 2% of
            // the width.
            val sway = p.x + p.drift * local + 0.02f * sin(local * 3f + p.spin)
            // The piece is a pw by pw/2 rectangle. The topLeft offsets of pw/2 and pw/4 centre it
            // on (cx, cy).
            val pw = p.size.dp.toPx()
            val cx = sway * size.width
            val cy = fall * size.height
            // Spin times local time gives radians, which are turned into degrees and applied
            // around the piece's own centre.
            rotate(Math.toDegrees((local * p.spin).toDouble()).toFloat(), Offset(cx, cy)) {
                drawRect(
                    color = p.color.copy(alpha = alpha),
                    topLeft = Offset(cx - pw / 2, cy - pw / 4),
                    size = Size(pw, pw / 2),
                )
            }
        }
    }
}

/**
 * Defaults to null, so a reader must handle the case where no host is provided.
 */
val LocalWindowConfetti = compositionLocalOf<WindowConfetti?> { null }

/**
 * Draws a window-wide confetti burst for [host]. A key of 0 means nothing is playing.
 */
@Composable
fun WindowConfettiLayer(host: WindowConfetti) {
    // After a burst ends, the layer stays composed and draws at zero alpha until the key changes
    // or returns to 0.
    if (host.key > 0) {
        GoalConfetti(key = host.key, onDone = {})
    }
}

/** A tilted receipt-style stamp showing the "nice work" text. */
@Composable
fun NiceWorkStamp(modifier: Modifier = Modifier) {
    val label = stringResource(Res.string.goal_nice_work)
    Text(
        label,
        color = receiptGreen,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Serif,
        textAlign = TextAlign.Center,
        modifier = modifier
            .rotate(-4f)
            .background(receiptSheetColor.copy(alpha = 0.9f), RoundedCornerShape(6.dp))
            .border(BorderStroke(2.dp, receiptGreen), RoundedCornerShape(6.dp))
            .padding(horizontal = 10.dp, vertical = 2.dp)
    )
}

/** A round green play chip with the "play again" label below it; clicks are tracked. */
@Composable
fun PlayAgainButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // One string serves as both the visible caption and the spoken description.
    val label = stringResource(Res.string.goal_play_again)
    Column(
        modifier = modifier
            .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .trackedClickable("goal_celebration", "play_again", onClick = onClick)
            .semantics(mergeDescendants = true) {
                contentDescription = label
                role = Role.Button
            }
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 48dp minimum keeps the chip large enough to tap.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                .clip(CircleShape)
                .background(receiptGreen)
        ) {
            // The play chip's icon; decorative — the containing button carries the a11y label.
            Icon(
                Icons.Filled.PlayArrow, contentDescription = null,
                tint = Color(0xFFF2E6C9), modifier = Modifier.padding(8.dp)
            )
        }
        Text(
            label,
            color = receiptGreen,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}
