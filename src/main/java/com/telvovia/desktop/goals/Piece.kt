package com.telvovia.desktop.goals

import androidx.compose.ui.graphics.Color

/** One confetti piece: position, motion, size, start delay and color. */
internal class Piece(
    val x: Float,
    val drift: Float,
    val speed: Float,
    val spin: Float,
    val size: Float,
    val delay: Float,
    val color: Color,
)
