/*
 * Registers the bundled Windows widget package in the background. registerInBackground runs only
 * on Windows and only when the resources folder holds the MSIX. It then hands that folder to
 * ensureRegistered on a daemon thread. ensureRegistered runs an embedded PowerShell script and
 * passes its inputs through environment variables. The script exits early when the installed
 * version matches and a marker file already records the same folder. Otherwise it removes the old
 * package, adds the MSIX with the folder as external location, and rewrites the marker.
 */
package com.telvovia.desktop.support

import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Keeps the packaged Windows widgets registered, using the app's bundled widget folder
 * as the package's external location.
 */
object WidgetPackageRegistration {
    const val PACKAGE_NAME = "ExamplePublisher.TelvoVia.Widgets"
    const val PACKAGE_VERSION = "1.0.0.0"
    const val MSIX_NAME = "TelvoViaWidgets.msix"

    fun registerInBackground() {
        val isWindows = System.getProperty("os.name")
            .orEmpty()
            .lowercase()
            .contains("win")
        if (!isWindows) return

        val directory = packageDirectory() ?: return
        // A daemon thread does not keep the JVM alive if the app exits mid-registration.
        thread(isDaemon = true, name = "widget-registration") {
            ensureRegistered(directory)
        }
    }

    internal fun packageDirectory(
        resourcesDirectory: String? = System.getProperty("compose.application.resources.dir"),
    ): File? {
        val directory = File(resourcesDirectory ?: return null, "widget")
        // Yields null unless the folder actually contains the MSIX.
        return directory.takeIf { File(it, MSIX_NAME).isFile }
    }

    /**
     * Returns true only when the script exits with code 0 within 120 seconds.
     */
    fun ensureRegistered(packageDirectory: File, dataDirectory: File = AppStorageDirectory.resolve()): Boolean {
        dataDirectory.mkdirs()
        val log = File(dataDirectory, "widget-registration.log")
        return try {
            val systemRoot = System.getenv("SystemRoot") ?: "C:\\Windows"
            val process = ProcessBuilder(
                "$systemRoot\\System32\\WindowsPowerShell\\v1.0\\powershell.exe",
                "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                "-EncodedCommand", Base64.getEncoder().encodeToString(SCRIPT.toByteArray(Charsets.UTF_16LE)),
            )
                .redirectErrorStream(true)
                .redirectOutput(log)
                .apply {
                    // The script reads these values as $env: variables, and the module path is
                    // pinned to the system modules folder.
                    environment() += mapOf(
                        "PSModulePath" to "$systemRoot\\System32\\WindowsPowerShell\\v1.0\\Modules",
                        "KTD_WIDGET_NAME" to PACKAGE_NAME,
                        "KTD_WIDGET_VERSION" to PACKAGE_VERSION,
                        "KTD_WIDGET_MSIX" to File(packageDirectory, MSIX_NAME).absolutePath,
                        "KTD_WIDGET_LOCATION" to packageDirectory.absolutePath,
                        "KTD_WIDGET_MARKER" to File(dataDirectory, "widget-package.txt").absolutePath,
                    )
                }
                .start()
            // On timeout waitFor returns false, and the short-circuit skips exitValue, which would
            // throw for a still-running process.
            val completed = process.waitFor(120, TimeUnit.SECONDS) && process.exitValue() == 0
            // The log is kept only on failure, for diagnosis.
            if (completed) log.delete() else process.destroyForcibly()
            completed
        } catch (error: Exception) {
            // runCatching keeps a failure to write the log from escaping.
            runCatching { log.writeText(error.toString()) }
            false
        }
    }

    /**
     * ${'$'} emits a literal dollar sign in the raw string, and 'Stop' turns cmdlet errors into a
     * nonzero exit.
     */
    private const val SCRIPT = """${'$'}ErrorActionPreference = 'Stop'
${'$'}registered = Get-AppxPackage -Name ${'$'}env:KTD_WIDGET_NAME
${'$'}sameFolder = (Test-Path -LiteralPath ${'$'}env:KTD_WIDGET_MARKER) -and ((Get-Content -LiteralPath ${'$'}env:KTD_WIDGET_MARKER -Raw).Trim() -eq ${'$'}env:KTD_WIDGET_LOCATION)
if (${'$'}registered -and ${'$'}registered.Version -eq ${'$'}env:KTD_WIDGET_VERSION -and ${'$'}sameFolder) { exit 0 }
if (${'$'}registered) { Remove-AppxPackage -Package ${'$'}registered.PackageFullName }
Add-AppxPackage -Path ${'$'}env:KTD_WIDGET_MSIX -ExternalLocation ${'$'}env:KTD_WIDGET_LOCATION
Set-Content -LiteralPath ${'$'}env:KTD_WIDGET_MARKER -Value ${'$'}env:KTD_WIDGET_LOCATION"""
}
