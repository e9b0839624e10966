/*
 * Holds the English sentences that localizedFallback uses as lookup keys. Because the lookup uses
 * exact equality, editing a value here changes which message text gets localized.
 */
package com.telvovia.desktop.support

/**
 * English fallback strings that [localizedFallback] matches to localized UI strings.
 */
object FallbackText {
    /**
     * Keep every value distinct from the others and from the two literal keys in
     * localizedFallback. The when takes the first equal branch, so a duplicate would make a later
     * mapping unreachable.
     */
    const val CODE_FAILED = "Couldn't get a code just now."
    const val UNLOCK_INCOMPLETE = "The unlock came back incomplete."
    const val CODE_SEND_FAILED = "Couldn't send a code just now. Try again in a moment."
    const val RATE_LIMITED = "That is a lot of requests in a short time. Please try again later."
    const val GENERIC = "That didn't work. Try again in a moment."
    const val SYNC_SETUP_NOT_FINISHED = "Sync didn't finish setting up. Try again in a moment."
    const val SYNC_UNREACHABLE = "Couldn't reach sync just now."
    const val SIGN_IN_FIRST = "Sign in under Account first, so sync knows which of your devices to keep together."
    const val OFFLINE = "Couldn't reach service.example. Check your connection and try again."
    const val POLL_FAILED = "Couldn't check just now."
    const val CHECKOUT_FAILED = "Couldn't open the payment page just now. Try again in a moment."
    const val SYNC_PART_OF_PREMIUM = "Sync is part of Plus."
}
