package com.telvovia.desktop.support

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Moves [source] onto [destination] with an atomic move so readers never observe a partially
 * replaced file, falling back to a plain replacing move on filesystems that reject atomic moves.
 */
internal fun replaceFileAtomically(source: File, destination: File) {
    try {
        Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (unsupported: AtomicMoveNotSupportedException) {
        // This fallback move is not atomic, so a reader may observe the replacement in progress.
        Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
    } catch (failure: IOException) {
        // An IOException thrown by the fallback move above is not caught here and propagates
        // unwrapped.
        throw IOException("Failed to replace $destination with $source", failure)
    }
}
