/*
 * Gives back the intro hold length in seconds exactly as passed in.
 */
package com.telvovia.desktop.support

/**
 * The intro hold, seconds. Returns the normal value unchanged.
 */
object IntroDevHold {
    fun seconds(normal: Double): Double {
        return normal
    }
}
