/*
 * Constants a push update returns so callers can branch on the outcome. They carry no data, and
 * declaration order fixes each one's ordinal.
 */
package com.telvovia.desktop.support

/**
 * What changed about a pending platform push, as a value rather than a Unit.
 */
enum class PushSync {
    /** The reminder system doesn't do OS pushes. */
    NOT_OS_PUSH,

    /** There was no push pending and none should be. */
    NOTHING,

    /** A push is now pending that wasn't. */
    SCHEDULED,

    /** A push was already pending and was left alone. */
    ALREADY_SCHEDULED,

    /** A push that was pending is gone. */
    CANCELLED,

    EXPIRED,
}
