/*
 * Keeps a menu bar darkness flag current for the whole life of the calling coroutine.
 */
package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.MenuBarIcon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Polls every 5 seconds whether the menu bar is dark (queried on the IO
 * dispatcher) and stores the result in [barIsDark]. */
internal suspend fun pollBarIsDark(barIsDark: MutableState<Boolean>) {
    // Loops until the coroutine is cancelled; the cancellation surfaces at withContext or delay.
    while (true) {
        val dark = withContext(Dispatchers.IO) { MenuBarIcon.barIsDark() }
        barIsDark.value = dark
        delay(5_000)
    }
}
