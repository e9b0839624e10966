/*
 * Builds the app's Material 3 theme: TelvoViaTheme publishes the dark flag through a
 * composition local, picks a dark or light scheme from the Theme palette, and applies a typography
 * with taller large body lines. isDark reads that local so content sees the same choice, falling
 * back to the system setting outside any TelvoViaTheme.
 */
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

/** Tipografía M3 por defecto con interlineado 1,5 en el cuerpo. */
private val telvoViaTypography = run {
    // Only bodyLarge is changed; copy keeps every other default style.
    val base = Typography()
    base.copy(bodyLarge = base.bodyLarge.copy(lineHeight = 1.5.em))
}

/**
 * Null means no enclosing theme. Being static, changing it recomposes the whole provided subtree.
 */
private val LocalDarkTheme = staticCompositionLocalOf<Boolean?> { null }

@Composable
internal fun isDark(): Boolean = LocalDarkTheme.current ?: isSystemInDarkTheme()

@Composable
private fun telvoViaColorScheme(darkTheme: Boolean): ColorScheme =
    if (darkTheme) {
        darkColorScheme(
            primary = Theme.accent,
            onPrimary = Theme.onAccent,
            background = Theme.background,
            onBackground = Theme.ink,
            surface = Theme.surface,
            onSurface = Theme.ink,
            surfaceVariant = Theme.surface,
            onSurfaceVariant = Theme.inkSoft,
            outline = Theme.hairline,
        )
    } else {
        lightColorScheme(
            primary = Theme.accent,
            onPrimary = Theme.onAccent,
            background = Theme.background,
            onBackground = Theme.ink,
            surface = Theme.surface,
            onSurface = Theme.ink,
            surfaceVariant = Theme.surface,
            onSurfaceVariant = Theme.inkSoft,
            outline = Theme.hairline,
        )
    }

@Composable
fun TelvoViaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Provided around MaterialTheme so isDark inside content matches the scheme chosen here.
    CompositionLocalProvider(LocalDarkTheme provides darkTheme) {
        MaterialTheme(
            colorScheme = telvoViaColorScheme(darkTheme),
            typography = telvoViaTypography,
            content = content
        )
    }
}
