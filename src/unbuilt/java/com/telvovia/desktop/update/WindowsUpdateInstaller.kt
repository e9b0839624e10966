package com.telvovia.desktop.update

import java.io.File
import javax.naming.ldap.LdapName

/**
 * The Windows installer. It hands the downloaded installer to Windows only
 * after checking that its Authenticode signature is valid and was issued to
 * the expected publisher.
 */
class WindowsUpdateInstaller(
    /** The certificate common name we require. */
    private val publisher: String = KEEP_THE_DIFF_PUBLISHER,
) : UpdateInstaller {
    override fun install(artifact: File): InstallResult {
        // A non-null reason returns Failed before any process is started.
        verify(artifact)?.let { return InstallResult.Failed(it) }
        return try {
            // The empty "" is the window title; without it `start` would take
            // the path as the title.
            ProcessBuilder(
                "cmd", "/c", "start", "", "/b", artifact.absolutePath, "/quiet",
            ).start()
            // HandedOff means only that the process started; this does not wait for it or check
            // its exit code.
            InstallResult.HandedOff
        } catch (e: Exception) {
            InstallResult.Failed(e.message ?: "could not start the installer")
        }
    }

    /**
     * Null if the artifact may be installed, otherwise the reason not to.
     */
    fun verify(artifact: File): String? {
        val systemRoot = System.getenv("SystemRoot") ?: "C:\\Windows"
        // Put the system's Security module first so Get-AuthenticodeSignature
        // imports from there, keeping any inherited entries after it.
        val inheritedModulePath = System.getenv("PSModulePath")
            ?.takeIf { it.isNotBlank() }
        // For example, C:\Windows plus inherited "X" gives
        // "C:\Windows\System32\WindowsPowerShell\v1.0\Modules;X"; a blank inherited value leaves
        // just the first entry.
        val securityModulePath = listOfNotNull(
            "$systemRoot\\System32\\WindowsPowerShell\\v1.0\\Modules",
            inheritedModulePath,
        ).joinToString(";")

        // -LiteralPath, not -Path: the path is never evaluated as a wildcard.
        // Single quotes are doubled so the path stays inside the quoted string.
        val (code, output) = runCommand(
            "powershell",
            "-NoProfile",
            "-NonInteractive",
            "-Command",
            "Import-Module Microsoft.PowerShell.Security -ErrorAction Stop; " +
                "\$s = Get-AuthenticodeSignature -LiteralPath '" +
                artifact.absolutePath.replace("'", "''") + "'; " +
                "Write-Output \$s.Status; " +
                "Write-Output \$s.SignerCertificate.Subject",
            environment = mapOf("PSModulePath" to securityModulePath),
        )
        // Any non-zero exit, including Import-Module failing under -ErrorAction Stop, blocks the
        // install.
        if (code != 0) return "could not check the update's signature"

        // Blank lines are dropped, so the first line is the status and the rest is the subject.
        val lines = output.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        val status = lines.firstOrNull() ?: return "the update has no signature status"

        // The signature must be valid, not merely present, and the signer's
        // subject must name the expected publisher.
        return when {
            !status.equals("Valid", ignoreCase = true) -> "the update's signature is $status"
            // The subject lines are joined with spaces and read as a distinguished name; one of its
            // common names must equal the publisher, ignoring case. A subject that does not parse
            // matches no one.
            runCatching { LdapName(lines.drop(1).joinToString(" ")).rdns }.getOrDefault(emptyList())
                .flatMap { it.toAttributes().get("CN")?.all?.toList().orEmpty() }
                .none { it.toString().equals(publisher, ignoreCase = true) } ->
                "the update was signed by someone else"
            else -> null
        }
    }

    companion object {
        /** The CN of our code-signing certificate. */
        const val KEEP_THE_DIFF_PUBLISHER = "Sample Signing Co"
    }
}
