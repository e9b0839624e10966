package com.telvovia.desktop.license

import androidx.compose.ui.graphics.Color

// The plan-picker's fixed palette.
object PlanStyle {
    /**
     * Fixed opaque ARGB values; unlike the pill's call colouring, these never follow Theme.
     */
    val gold = Color(0xFFF3C969)
    val goldText = Color(0xFF4A3200)   // text on the gold fill
    val goldTint = Color(0xFFFBF0D2)   // a pale wash of the gold
    val hairline = Color(0xFFB9C8BD)
    val plusColumn = Color(0xFFF1F6EF)
    val cardInk = Color(0xFF14211A)
    val muted = Color(0xFF6B7870)
    val lost = Color(0xFFA33333)
}
