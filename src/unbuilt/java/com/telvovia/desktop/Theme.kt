/*
 * Maps the current light or dark scheme to concrete colors and text styles for the desktop UI.
 * Each palette getter is a computed @Composable property that reads isDark on every access, so
 * callers get the value for the scheme in effect when they recompose. switchColors and
 * categoryTint are built from those getters, so changing one palette color also changes switch
 * states and the untinted row fallback. photoText, hero and smallPrint ignore the scheme.
 * smallPrint is created once when the object is initialised, while hero builds a new style on each
 * call.
 */
package com.telvovia.desktop

import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.telvovia.domain.GoalPhotoTextColor

/**
 * Desktop color palette and text styles. Every palette color resolves against
 * the current light/dark scheme.
 */
internal object Theme {
    /** The brand accent. */
    val accent: Color @Composable get() = if (isDark) Color(0xFF4FBE90) else Color(0xFF0A482A)

    /** Page background. */
    val background: Color @Composable get() = if (isDark) Color(0xFF0D1311) else Color(0xFFE9F0E8)

    /** Card / control fill. */
    val surface: Color @Composable get() = if (isDark) Color(0xFF171E1A) else Color(0xFFF7FAF6)

    /** True when the dark scheme is active. */
    val isDarkScheme: Boolean @Composable get() = isDark

    /** Hairline stroke / divider color. */
    val hairline: Color @Composable get() = if (isDark) Color(0xFF25302B) else Color(0xFFD3DFD2)

    /** Primary label color. */
    val ink: Color @Composable get() = if (isDark) Color(0xFFE8EFEA) else Color(0xFF14211A)

    /** Secondary label color — muted ink. */
    val inkSoft: Color @Composable get() = if (isDark) Color(0xFF9AA69E) else Color(0xFF4E5D54)

    /** Sage container — soft sage-tinted fill. */
    val sage: Color @Composable get() = if (isDark) Color(0xFF1B2A20) else Color(0xFFDCE5D3)

    /** Ink for text sitting on sage fills. */
    val inkSoftOnSage: Color @Composable get() = if (isDark) Color(0xFFA9BCAE) else Color(0xFF41503F)

    /** Content color that stays legible on the accent color. */
    val onAccent: Color @Composable get() = if (isDark) Color(0xFF0D1311) else Color(0xFFFDFDFC)

    /**
     * Per-category row tint. Null or unknown keys fall back to plain [surface]
     * (no tint).
     */
    @Composable
    fun categoryTint(key: String?): Color {
        // Reads isDark once into a local so every branch below tests the same value within one
        // call.
        val dark = isDark
        // Keys match exactly and are case-sensitive. For example, "coffee" in the dark scheme
        // yields 0xFF282018, while "Coffee" or null falls to else and gets surface. surface itself
        // changes with the scheme, so untinted rows still differ between light and dark.
        return when (key) {
            "groceries" -> if (dark) Color(0xFF1E2A1C) else Color(0xFFE6EDDD)
            "coffee" -> if (dark) Color(0xFF282018) else Color(0xFFF3E7D6)
            "dining" -> if (dark) Color(0xFF2A2118) else Color(0xFFF7E9DA)
            "shopping" -> if (dark) Color(0xFF2A1E1E) else Color(0xFFF6E4E1)
            "other" -> if (dark) Color(0xFF1F241F) else Color(0xFFEFEAE0)
            "entertainment" -> if (dark) Color(0xFF231E2A) else Color(0xFFEBE5F2)
            "transportation" -> if (dark) Color(0xFF18222A) else Color(0xFFE2EAF0)
            "subscriptions" -> if (dark) Color(0xFF27251A) else Color(0xFFF2EEDF)
            else -> surface
        }
    }

    /** Actual [Color] for a [GoalPhotoTextColor] — fixed, never palette-derived. */
    fun photoText(color: GoalPhotoTextColor): Color = when (color) {
        // LIGHT is opaque white whatever the current scheme. This function is not @Composable, so
        // it can be called outside composition.
        GoalPhotoTextColor.LIGHT -> Color(0xFFFFFFFF)
        // DARK is the same value as the light-scheme ink, but it stays fixed even while the dark
        // scheme is active.
        GoalPhotoTextColor.DARK -> Color(0xFF14211A)
    }

    /**
     * [SwitchColors] built from the palette: an [onAccent] thumb on an [accent]
     * track when checked, an [inkSoft] thumb and border on [background] when
     * unchecked, with disabled states faded to 35% alpha.
     */
    @Composable
    fun switchColors(): SwitchColors = SwitchDefaults.colors(
        checkedThumbColor = onAccent,
        checkedTrackColor = accent,
        checkedBorderColor = Color.Transparent,
        uncheckedThumbColor = inkSoft,
        uncheckedTrackColor = background,
        uncheckedBorderColor = inkSoft,
        disabledCheckedThumbColor = onAccent.copy(alpha = 0.35f),
        disabledCheckedTrackColor = accent.copy(alpha = 0.35f),
        disabledCheckedBorderColor = Color.Transparent,
        disabledUncheckedThumbColor = ink.copy(alpha = 0.35f),
        disabledUncheckedTrackColor = background,
        disabledUncheckedBorderColor = inkSoft.copy(alpha = 0.35f),
    )

    /** Screen hero title — serif, semibold. */
    fun hero(sizeSp: TextUnit): TextStyle = TextStyle(
        fontSize = sizeSp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Serif,
    )

    /** Caption/small-print text style. */
    val smallPrint: TextStyle = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
}
