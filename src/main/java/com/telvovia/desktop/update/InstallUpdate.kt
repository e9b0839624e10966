package com.telvovia.desktop.update

import java.io.File
import kotlin.system.exitProcess

/**
 * Runs the install flow for a discovered update off the UI thread: download + verify
 * against the appcast sha256, hand off to the platform installer, and quit so the new
 * build can replace this one. Statuses are best-effort user feedback — on success
 * the app exits before any can be seen.
 */
fun installUpdate(available: UpdateCheckResult.UpdateAvailable, onStatus: (UpdateInstallStatus) -> Unit) {
    // Daemon, so a download still running does not keep the JVM alive after the app quits.
    Thread {
        val installer = platformUpdateInstaller(runningAppBundle())
        if (installer == null) {
            onStatus(UpdateInstallStatus.Unsupported)
            return@Thread
        }
        when (val download = UpdateDownloader.download(available.downloadUrl, available.sha256)) {
            is UpdateDownloader.Result.Failed ->
                onStatus(UpdateInstallStatus.Failed(download.reason))
            is UpdateDownloader.Result.Downloaded -> when (val result = installer.install(download.file)) {
                // The installer has taken over; quit so it can replace this build.
                is InstallResult.HandedOff -> exitProcess(0)
                // Discard the downloaded file when the install fails.
                is InstallResult.Failed -> {
                    // Deleted only on failure; after a handoff the installer still needs the file.
                    download.file.delete()
                    onStatus(UpdateInstallStatus.Failed(result.reason))
                }
            }
        }
    }.apply { isDaemon = true; name = "update-install" }.start()
}

/** The running .app bundle root, or null (dev run from an IDE, non-jpackage launch). */
private fun runningAppBundle(): File? {
    val appPath = System.getProperty("jpackage.app-path") ?: return null
    var dir: File? = File(appPath)  // .../TelvoVia.app/Contents/MacOS/TelvoVia
    // Walks up until a directory named *.app, e.g.
    // /Applications/TelvoVia.app/Contents/MacOS/TelvoVia gives
    // /Applications/TelvoVia.app; past the root it returns null.
    while (dir != null && !dir.name.endsWith(".app")) dir = dir.parentFile
    return dir
}
