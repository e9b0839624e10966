package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.telvovia.desktop.support.TextSizePreference

/** The text size preference every screen draws from; provided at the app root. */
val LocalTextSizePreference: ProvidableCompositionLocal<MutableState<TextSizePreference>> = compositionLocalOf {
    // Thrown only when a screen reads this local with no provider above it.
    error("LocalTextSizePreference used outside the app root")
}
