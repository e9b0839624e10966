package com.telvovia.desktop.support

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf

/**
 * The user's display name, or null when unset, starting from the stored one. The state is
 * mutable so a change shows at once.
 */
public val LocalDisplayName: ProvidableCompositionLocal<MutableState<String?>> =
    compositionLocalOf { mutableStateOf(DisplayNamePreferenceStore().load()) }
