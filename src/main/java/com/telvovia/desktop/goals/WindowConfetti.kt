/*
 * Holds a Compose state counter; since play always changes key, readers of key see a new value on
 * every call, even repeated ones.
 */
package com.telvovia.desktop.goals

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Confetti trigger: each [play] bumps [key]. */
class WindowConfetti {
    var key: Int by mutableIntStateOf(0)
        private set

    fun play() {
        key++
    }
}
