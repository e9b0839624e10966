/*
 * Supplies the app's brand colors and text styles, with every palette value switching between a
 * dark and a light variant according to one effective dark flag. TelvoViaTheme publishes the
 * caller's flag through a composition local and wraps content in a MaterialTheme built from the
 * same Theme getters, so Material components and direct Theme reads agree. isDark resolves that
 * flag and falls back to the system setting only when no TelvoViaTheme is above the caller. The
 * Theme getters are composable because each one performs this read.
 */
package com.telvovia.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.telvovia.domain.GoalPhotoTextColor

/**
 * Brand palette + type roles.
 *
 * Reads are composable getters: dark and light are two intentional palettes,
 * chosen by the current appearance.
 */
object Theme {
    // ── appearance-aware palette ────────────────────────────────────────
    val accent: Color @Composable get() = if (isDark()) Color(0xFF4FBE90) else Color(0xFF0A482A)
    /**
     * Each getter calls isDark() on every access, so inside TelvoViaTheme a read follows its
     * darkTheme argument, not the system setting.
     */
    val background: Color @Composable get() = if (isDark()) Color(0xFF0D1311) else Color(0xFFE9F0E8)
    val surface: Color @Composable get() = if (isDark()) Color(0xFF171E1A) else Color(0xFFF7FAF6)
    val hairline: Color @Composable get() = if (isDark()) Color(0xFF25302B) else Color(0xFFD3DFD2)
    val ink: Color @Composable get() = if (isDark()) Color(0xFFE8EFEA) else Color(0xFF14211A)
    val inkSoft: Color @Composable get() = if (isDark()) Color(0xFF9AA69E) else Color(0xFF4E5D54)
    val sage: Color @Composable get() = if (isDark()) Color(0xFF1B2A20) else Color(0xFFDCE5D3)
    val inkSoftOnSage: Color @Composable get() = if (isDark()) Color(0xFFA9BCAE) else Color(0xFF41503F)
    /**
     * In dark mode this equals the background color value, so accent fills carry text in the page
     * color.
     */
    val onAccent: Color @Composable get() = if (isDark()) Color(0xFF0D1311) else Color(0xFFFDFDFC)

    /** Appearance-adapted tint for a category's chart slice / dot. */
    @Composable
    fun categoryTint(key: String?): Color {
        // Read once so every branch below uses the same appearance lookup.
        val dark = isDark()
        // Matching is exact and case-sensitive: null or an unlisted string such as "Groceries"
        // goes to the else branch, whose surface value is itself appearance-aware.
        return when (key) {
            "groceries" -> if (dark) Color(0xFF1E2A1C) else Color(0xFFE6EDDD)
            "dining" -> if (dark) Color(0xFF2A2118) else Color(0xFFF7E9DA)
            "transportation" -> if (dark) Color(0xFF18222A) else Color(0xFFE2EAF0)
            "subscriptions" -> if (dark) Color(0xFF27251A) else Color(0xFFF2EEDF)
            "shopping" -> if (dark) Color(0xFF2A1E1E) else Color(0xFFF6E4E1)
            "entertainment" -> if (dark) Color(0xFF231E2A) else Color(0xFFEBE5F2)
            "coffee" -> if (dark) Color(0xFF282018) else Color(0xFFF3E7D6)
            "other" -> if (dark) Color(0xFF1F241F) else Color(0xFFEFEAE0)
            else -> surface // unknown — falls back to the surface color
        }
    }

    /**
     * The two-tone photo scrim's text color.
     */
    fun photoText(color: GoalPhotoTextColor): Color = when (color) {
        // Not composable and ignores appearance; the result depends only on the goal's chosen text
        // color.
        GoalPhotoTextColor.LIGHT -> Color(0xFFFFFFFF)
        // Same value as the light-mode ink color.
        GoalPhotoTextColor.DARK -> Color(0xFF14211A)
    }

    /** Toggle palette. */
    val switchColors: SwitchColors
        /**
         * A new SwitchColors is built on each read. Disabled variants reuse the enabled colors at
         * 0.35 alpha, so a disabled checked track is accent at 35% opacity, while both unchecked
         * track states stay a fully opaque background.
         */
        @Composable get() = SwitchDefaults.colors(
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

    /** Editorial hero figure — serif, semi-bold. */
    fun hero(sizeSp: TextUnit) = TextStyle(
        fontSize = sizeSp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Serif,
    )

    /** Small print: 12sp text on a 16sp line. */
    val smallPrint = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
}

/**
 * Starts from Material defaults and changes only the bodyLarge line height to 1.5em, so a 16sp
 * body line is 24sp tall.
 */
private val telvoViaTypography = Typography().let { base ->
    base.copy(bodyLarge = base.bodyLarge.copy(lineHeight = 1.5.em))
}

/**
 * Both branches map identical roles; the chosen builder only decides defaults for roles not listed
 * here.
 */
@Composable
private fun telvoViaColorScheme(darkTheme: Boolean): ColorScheme =
    if (darkTheme)
        /**
         * The Theme reads here see the flag that TelvoViaTheme has just provided, so they match
         * the builder chosen by darkTheme.
         */
        darkColorScheme(
            primary = Theme.accent, onPrimary = Theme.onAccent,
            background = Theme.background, onBackground = Theme.ink,
            surface = Theme.surface, onSurface = Theme.ink,
            surfaceVariant = Theme.surface, onSurfaceVariant = Theme.inkSoft,
            outline = Theme.hairline,
        )
    else
        lightColorScheme(
            primary = Theme.accent, onPrimary = Theme.onAccent,
            background = Theme.background, onBackground = Theme.ink,
            surface = Theme.surface, onSurface = Theme.ink,
            surfaceVariant = Theme.surface, onSurfaceVariant = Theme.inkSoft,
            outline = Theme.hairline,
        )

/**
 * In-memory theme override. `null` = follow system; non-null = user-picked.
 */
private val LocalDarkTheme = staticCompositionLocalOf<Boolean?> { null }

/** Current effective dark setting (user override if set, else system). */
@Composable
internal fun isDark(): Boolean = LocalDarkTheme.current ?: isSystemInDarkTheme()

/**
 * Entry point for the app's UI; pass an explicit darkTheme to override the system appearance.
 */
@Composable
fun TelvoViaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Must wrap MaterialTheme so the color scheme's Theme reads see this flag. Because the local
    // is static, changing darkTheme recomposes the whole content tree.
    CompositionLocalProvider(LocalDarkTheme provides darkTheme) {
        MaterialTheme(
            colorScheme = telvoViaColorScheme(darkTheme),
            typography = telvoViaTypography,
            content = content,
        )
    }
}
