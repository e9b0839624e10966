package com.telvovia.desktop.update

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Installs a verified update by atomically swapping in an AppImage and
 * handing off to it.
 *
 * [appImage] is the path of the running AppImage. The new build is staged in
 * the same directory, so the final move is a rename within one directory.
 */
class LinuxUpdateInstaller(private val appImage: File) : UpdateInstaller {
    override fun install(artifact: File): InstallResult {
        // The staged copy sits beside the AppImage, so the atomic move is a rename within one
        // directory; a move across filesystems would throw instead.
        val staged = File(appImage.parentFile, ".${appImage.name}.update")
        return try {
            Files.copy(artifact.toPath(), staged.toPath(), StandardCopyOption.REPLACE_EXISTING)
            // Executable for all users, not just the owner, so the relaunch can run it.
            staged.setExecutable(true, false)
            Files.move(
                staged.toPath(),
                appImage.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
            ProcessBuilder(appImage.absolutePath).start()
            InstallResult.HandedOff
        } catch (e: Exception) {
            // Removes the leftover staged copy; before the move succeeds, the running AppImage is
            // untouched.
            staged.delete()
            InstallResult.Failed("could not replace the app: ${e.message ?: e::class.simpleName}")
        }
    }
}
