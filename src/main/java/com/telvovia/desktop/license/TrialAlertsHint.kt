/*
 * Holds one Compose-observed flag that any screen can set or read; it starts false on every
 * launch.
 */
package com.telvovia.desktop.license

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Cross-screen signal for the trial alerts hint. Plain state, not persisted.
 */
internal object TrialAlertsHint {
    var show by mutableStateOf(false)
}
