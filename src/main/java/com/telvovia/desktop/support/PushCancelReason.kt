/*
 * Plain constants with no data; declaration order fixes each ordinal.
 */
package com.telvovia.desktop.support

/** Why the OS-push reminder was cancelled. */
enum class PushCancelReason {
    SENT,

    MAYBE_LATER,

    OPENED_FROM_SETTINGS,

    ASK_SEEN,

    NO_LONGER_WANTED,
}
