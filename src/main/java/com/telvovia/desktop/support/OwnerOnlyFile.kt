package com.telvovia.desktop.support

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission

/**
 * Limits [file] to read and write by its owner only.
 *
 * POSIX-only and best effort: any failure, including a file system without POSIX permissions,
 * is ignored.
 */
fun restrictToOwner(file: File) {
    // UnsupportedOperationException is caught first because the general Exception catch would
    // otherwise take it.
    try {
        Files.setPosixFilePermissions(
            file.toPath(),
            setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)
        )
    } catch (_: UnsupportedOperationException) {
        // A non-POSIX file system: nothing to set.
    } catch (_: Exception) {
        // Best effort; failures are ignored.
    }
}
