/*
 * Parses a scroll target string and applies it to a ScrollState after a 600 ms wait.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay

/**
 * Scrolls to [devScroll], which is a pixel offset or `end`, after a short delay. Does nothing when the content
 * can't scroll; a value that isn't a number scrolls to the top.
 */
internal suspend fun scrollToDevTarget(scroll: ScrollState, devScroll: String) {
    delay(600)
    if (scroll.maxValue > 0) {
        // For example, "120" gives 120, "end" gives maxValue, and "abc" gives 0.
        val target = if (devScroll == "end") scroll.maxValue else devScroll.toIntOrNull() ?: 0
        scroll.scrollTo(target)
    }
}
