package com.telvovia.desktop.support

/**
 * The words the desktop shows when no message of its own came back.
 */
internal object FallbackText
{
    /** The service could not be reached. */
    const val OFFLINE: String = "Couldn't reach service.example. Check your connection and try again."

    /** Something failed with nothing more specific to say. */
    const val GENERIC: String = "That didn't work. Try again in a moment."

    /** Too many requests came too quickly. */
    const val RATE_LIMITED: String = "That is a lot of requests in a short time. Please try again later."

    /** Sync needs the user signed in first. */
    const val SIGN_IN_FIRST: String = "Sign in under Account first. Sync then knows which of your devices to keep together."

    /** Sync could not be reached. */
    const val SYNC_UNREACHABLE: String = "Couldn't reach sync just now."

    /** Sync answered, but says it is not finished being switched on. */
    const val SYNC_SETUP_NOT_FINISHED: String = "Sync didn't finish setting up. Try again in a moment."

    /** Sync is not included in the user's plan. */
    const val SYNC_PART_OF_PREMIUM: String = "Sync is part of the full Keep the Diff experience."

    /** A code could not be sent. */
    const val CODE_SEND_FAILED: String = "Couldn't send a code just now. Try again in a moment."

    /** A code could not be had. */
    const val CODE_FAILED: String = "Couldn't get a code just now."

    /** An upgrade could not be started. */
    const val CHECKOUT_FAILED: String = "Couldn't open the payment page just now. Try again in a moment."

    /** Checking on a purchase failed. */
    const val POLL_FAILED: String = "Couldn't check just now."

    /** A reply came back without everything it needed. */
    const val UNLOCK_INCOMPLETE: String =
        "The answer came back incomplete."
}
