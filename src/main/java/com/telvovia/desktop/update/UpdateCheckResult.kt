package com.telvovia.desktop.update

sealed interface UpdateCheckResult {
    /**
     * A null signature never passes ReleaseSignature.matches, which returns false for null or
     * blank values.
     */
    data class UpdateAvailable(
        val version: String,
        val downloadUrl: String,
        val sha256: String,
        // Ed25519 signature over the release (see ReleaseSignature).
        val signature: String? = null,
    ) : UpdateCheckResult

    data object UpToDate : UpdateCheckResult

    /**
     * Updates are switched off for this build.
     */
    data object Disabled : UpdateCheckResult

    data class Failed(val reason: String) : UpdateCheckResult
}
