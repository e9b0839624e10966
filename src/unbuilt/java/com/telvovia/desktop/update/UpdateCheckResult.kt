package com.telvovia.desktop.update

/**
 * Only UpdateAvailable carries data about an update; the other three cases carry none.
 */
sealed interface UpdateCheckResult {
    data object Disabled : UpdateCheckResult
    data object UpToDate : UpdateCheckResult
    data class UpdateAvailable(
        val version: String,
        val downloadUrl: String,
        val sha256: String,
    ) : UpdateCheckResult

    /** The check could not be completed; [reason] says why. */
    data class Failed(val reason: String) : UpdateCheckResult
}
