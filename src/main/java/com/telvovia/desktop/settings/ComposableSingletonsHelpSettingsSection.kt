package com.telvovia.desktop.settings

import androidx.compose.runtime.Composable

/**
 * Empty composable content.
 */
internal val emptyHelpContent: @Composable () -> Unit = {

}
