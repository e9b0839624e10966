/*
 * One suspend helper waits, then jumps a ScrollState to its end.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay

/**
 * Scrolls the sheet to its bottom after a two second delay.
 */
internal suspend fun scrollToBottomAfterDelay(scroll: ScrollState) {
    delay(2_000)
    // maxValue is read after the delay, so content laid out in the meantime counts.
    scroll.scrollTo(scroll.maxValue)
}
