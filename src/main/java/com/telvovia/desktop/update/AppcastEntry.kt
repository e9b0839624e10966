package com.telvovia.desktop.update

/**
 * One `<item>` from a Sparkle `appcast.xml`.
 */
data class AppcastEntry(
    /** The release version this entry describes (from `<sparkle:shortVersionString>`). */
    val version: Version,
    /** The artifact download URL (the `<enclosure url>`), always `https://`. */
    val downloadUrl: String,
    /** SHA-256 of the artifact (`sparkle:sha256` / `sha256`), or null when the appcast omits it. */
    val sha256: String?,
    /** Artifact length in bytes (`length`), or null when absent / non-numeric. */
    val lengthBytes: Long?,
    /**
     * Lowercased platform token from `<sparkle:os>` (e.g. `macos` / `windows`), or null when the tag is
     * absent or blank. Used to keep an item that targets a different platform out of the running one's
     * check (see [Appcast.newestAbove]).
     */
    val os: String?,
)
