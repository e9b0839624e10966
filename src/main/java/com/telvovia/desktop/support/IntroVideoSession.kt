/*
 * Keeps a process-wide reference to the running first-run video model, so callers without that
 * reference can forward events to it.
 */
package com.telvovia.desktop.support

/**
 * Holds the currently active first-run video model, if any.
 */
object IntroVideoSession {
    /**
     * Volatile so an assignment on one thread is seen by readers on others.
     */
    @Volatile
    internal var active: FirstRunVideoModel? = null

    /**
     * The person left the app mid-video; forwarded to the active model, if any.
     */
    fun leftApp() {
        // With no active model this does nothing.
        active?.leftApp()
    }
}
