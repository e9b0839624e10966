/*
 * Starts the window confetti, then sets the caller-owned flag to true, recording that the result
 * confetti has played.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.goals.WindowConfetti

/** Arranca el confeti de resultado y lo marca como ya mostrado. */
internal fun playResultConfetti(
    windowConfetti: WindowConfetti,
    resultConfettiDone: MutableState<Boolean>,
) {
    windowConfetti.play()
    resultConfettiDone.value = true
}
