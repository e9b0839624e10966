package com.telvovia.desktop.update

import java.io.File

/** Hands a downloaded, checksum-verified release to the platform to install. */
interface UpdateInstaller {
    fun install(artifact: File): InstallResult
}

/** What an [UpdateInstaller] did with the release. */
sealed interface InstallResult {
    /** The install runs on its own now; the app should quit so it can be replaced. */
    data object HandedOff : InstallResult

    data class Failed(val reason: String) : InstallResult
}

/** What the install flow tells the user when it does not end in a hand-off. */
sealed interface UpdateInstallStatus {
    /** No installer exists for this platform or launch. */
    data object Unsupported : UpdateInstallStatus

    data class Failed(val reason: String) : UpdateInstallStatus
}
