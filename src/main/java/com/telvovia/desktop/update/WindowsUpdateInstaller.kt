package com.telvovia.desktop.update

import java.io.File
import javax.naming.ldap.LdapName

/**
 * Windows update install: run the downloaded installer
 * **non-interactively** (`/quiet` — the user clicks no install wizard), then
 * relaunch the app.
 *
 * The installer is refused unless its Authenticode signature is valid AND the
 * signer matches [publisher].
 */
class WindowsUpdateInstaller(
    private val publisher: String = KEEP_THE_DIFF_PUBLISHER,
) : UpdateInstaller {

    override fun install(artifact: File): InstallResult {
        verify(artifact)?.let { return InstallResult.Failed(it) }
        return try {
            // The script outlives this process, so the installer can replace the app after it
            // exits.
            val launcher = File.createTempFile("telvovia-update-", ".cmd")
            launcher.writeText(
                relaunchScript(
                    installerPath = artifact.absolutePath,
                    appPath = System.getProperty("jpackage.app-path"),
                ),
            )
            // The empty "" is start's window title. Without it, start would treat the quoted path
            // as the title.
            ProcessBuilder("cmd", "/c", "start", "", "/b", launcher.absolutePath).start()
            InstallResult.HandedOff
        } catch (e: Exception) {
            InstallResult.Failed(e.message ?: "could not start the installer")
        }
    }

    /** Null when the installer is safe to run, otherwise why it isn't. */
    fun verify(artifact: File): String? {
        val systemRoot = System.getenv("SystemRoot") ?: "C:\\Windows"
        // Putting the system module folder first makes Import-Module find
        // Microsoft.PowerShell.Security there before any other copy.
        val modulePath = listOfNotNull(
            "$systemRoot\\System32\\WindowsPowerShell\\v1.0\\Modules",
            System.getenv("PSModulePath")?.takeIf { it.isNotBlank() },
        ).joinToString(";")
        // The path goes in through an environment variable and -LiteralPath, so quotes, spaces or
        // wildcard characters in it are never parsed as script.
        val (exit, output) = runCommand(
            "powershell", "-NoProfile", "-NonInteractive", "-Command",
            "Import-Module Microsoft.PowerShell.Security -ErrorAction Stop; " +
                "\$s = Get-AuthenticodeSignature -LiteralPath \$env:KTD_UPDATE_FILE; " +
                "Write-Output \$s.Status; Write-Output \$s.SignerCertificate.Subject",
            env = mapOf("PSModulePath" to modulePath, "KTD_UPDATE_FILE" to artifact.absolutePath),
        )
        if (exit != 0) return "could not check the update's signature"
        val lines = output.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        val status = lines.firstOrNull() ?: return "the update has no signature status"
        if (!status.equals("Valid", ignoreCase = true)) {
            return "the update's signature is $status"
        }
        // Output line one is the status and the rest is the signer subject. The check needs one
        // common name of the subject, read as a distinguished name, to be exactly the publisher; a
        // subject that does not parse matches no one.
        val subject = lines.drop(1).joinToString(" ")
        val commonNames = runCatching {
            LdapName(subject).rdns.flatMap { it.toAttributes().get("CN")?.all?.toList().orEmpty() }
        }.getOrDefault(emptyList())
        if (commonNames.none { it.toString().equals(publisher, ignoreCase = true) }) {
            return "the update was signed by someone else"
        }
        return null
    }

    companion object {
        const val KEEP_THE_DIFF_PUBLISHER = "Example Publisher Ltd"

        /**
         * The relaunch script the updater writes: a silent install, then a
         * relaunch of the app (when its path is known), then the script
         * deletes itself.
         */
        fun relaunchScript(installerPath: String, appPath: String?): String {
            val relaunch = if (appPath.isNullOrBlank()) "" else "start \"\" \"$appPath\"\r\n"
            return buildString {
                append("@echo off\r\n")
                // Switches cmd to UTF-8 so paths with non-ASCII characters work.
                append("chcp 65001 >nul\r\n")
                append("\"$installerPath\" /quiet\r\n")
                append(relaunch)
                // %~f0 is the script's own full path.
                append("del \"%~f0\"\r\n")
            }
        }
    }
}
