package com.telvovia.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.em

/**
 * Only bodyLarge changes: its line height becomes 1.5 times the font size; other styles keep
 * Material defaults.
 */
private val telvoViaTypography = Typography().let { base ->
    base.copy(bodyLarge = base.bodyLarge.copy(lineHeight = 1.5.em))
}

@Composable
private fun telvoViaColorScheme(darkTheme: Boolean): ColorScheme =
    if (darkTheme)
        /**
         * Both branches pass the same Theme colors; only the roles left unset differ, taking the
         * dark or light Material defaults.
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

@Composable
fun TelvoViaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Providing the flag lets isDark() match this theme; inside it the value is never null, so the
    // system fallback applies only outside.
    CompositionLocalProvider(LocalDarkTheme provides darkTheme) {
        MaterialTheme(
            colorScheme = telvoViaColorScheme(darkTheme),
            typography = telvoViaTypography,
            content = content,
        )
    }
}
