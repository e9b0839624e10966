package com.telvovia.desktop.lock

/**
 * Two-step setup: the passcode entry (choose + confirm) and then a
 * "no recovery" acknowledgment for the chosen passcode.
 */
internal sealed interface SetupStep {
    data class EnterPasscode(
        val passcode: String = "",
        val confirm: String = "",
        val error: String? = null,
    ) : SetupStep
    /**
     * Keeps only the chosen passcode; the confirm text and error are dropped here.
     */
    data class ConfirmNoRecovery(val passcode: String) : SetupStep
}
