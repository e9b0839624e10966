package com.telvovia.desktop.update

import java.io.File

/**
 * The macOS installer. The release is a zip of the new `.app`: it is unpacked beside the running
 * [bundle], and a shell script started here waits for this app to quit, swaps the bundles and
 * opens the new one.
 */
class MacUpdateInstaller(private val bundle: File) : UpdateInstaller {
    override fun install(artifact: File): InstallResult {
        val staging = File(bundle.parentFile, ".${bundle.name}.update")
        staging.deleteRecursively()
        val (code, _) = runCommand("/usr/bin/ditto", "-x", "-k", artifact.absolutePath, staging.absolutePath)
        val newApp = staging.listFiles()?.firstOrNull { it.name.endsWith(".app") }
        if (code != 0 || newApp == null) {
            staging.deleteRecursively()
            return InstallResult.Failed("could not unpack the update")
        }
        return try {
            // $1 this process, $2 the new bundle, $3 the running bundle, $4 the staging folder.
            ProcessBuilder(
                "/bin/sh", "-c",
                "while kill -0 \"$1\" 2>/dev/null; do sleep 1; done; " +
                    "rm -rf \"$3\" && mv \"$2\" \"$3\"; rm -rf \"$4\"; open \"$3\"",
                "sh", ProcessHandle.current().pid().toString(),
                newApp.absolutePath, bundle.absolutePath, staging.absolutePath,
            ).start()
            InstallResult.HandedOff
        } catch (e: Exception) {
            staging.deleteRecursively()
            InstallResult.Failed(e.message ?: "could not start the installer")
        }
    }
}
