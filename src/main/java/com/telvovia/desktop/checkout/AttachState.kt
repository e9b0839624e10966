/*
 * Enumerates the three attach outcomes: unknown, succeeded or failed.
 */
package com.telvovia.desktop.checkout

/**
 * How attaching turned out.
 */
enum class AttachState {
    /** Not known yet. */
    ASK,
    SUCCESS,
    FAILED,
}
