package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Re-read the bar's dark state on the IO dispatcher every five seconds.
private suspend fun syncBarTheme(barIsDark: MutableState<Boolean>) {
    while (true) {
        // The platform query runs on the IO dispatcher; the loop ends only by cancellation at
        // withContext or delay.
        val isDark = withContext(Dispatchers.IO) {
            com.telvovia.desktop.support.DesktopPlatform.barIsDarkNow()
        }
        setBarIsDark(barIsDark, isDark)
        delay(5_000)
    }
}
