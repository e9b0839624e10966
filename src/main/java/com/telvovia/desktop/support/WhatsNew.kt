/*
 * Picks the launch action for what's-new notes from whether notes exist, the walkthrough state,
 * logged diffs and the last version seen, and reads the notes shipped with the app.
 */
package com.telvovia.desktop.support

import kotlinx.serialization.json.Json

/**
 * Decides what to do with the what's-new notes at this launch.
 */
fun whatsNewOpening(
    hasNotes: Boolean,
    disabled: Boolean,
    lastSeenVersion: String?,
    appVersion: String,
    showingWalkthrough: Boolean,
    hasLoggedDiffs: Boolean,
    // Bypasses the version check, but not the walkthrough.
    forced: Boolean = false,
): WhatsNewOpening = when {
    // This is checked first, so missing or disabled notes win even when the notes are forced.
    !hasNotes || disabled -> WhatsNewOpening.NOTHING
    showingWalkthrough -> WhatsNewOpening.RECORD_ONLY
    forced -> WhatsNewOpening.SHOW
    // No version seen yet and nothing logged: record the version without showing the notes.
    lastSeenVersion.isNullOrBlank() && !hasLoggedDiffs -> WhatsNewOpening.RECORD_ONLY
    // For example, a last seen version of 1.2 against app version 1.3 shows the notes, and so does
    // a blank version once diffs are logged.
    lastSeenVersion != appVersion -> WhatsNewOpening.SHOW
    else -> WhatsNewOpening.NOTHING
}

/** The release notes shipped with the app. */
object WhatsNew {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The releases in the language [tag] (null for English), in file order, read from
     * `whatsnew/<tag>.json` on the classpath, else `whatsnew/en.json`. Items meant only for other
     * systems are left out, and so are releases that end up empty. No file, or one that does not
     * decode, gives no releases.
     */
    fun releases(tag: String?): List<WhatsNewRelease> {
        val text = listOfNotNull(tag, "en").firstNotNullOfOrNull { name ->
            WhatsNew::class.java.getResourceAsStream("/whatsnew/$name.json")?.use { it.readBytes().decodeToString() }
        } ?: return emptyList()
        val file = runCatching { json.decodeFromString(WhatsNewFileDto.serializer(), text) }.getOrNull() ?: return emptyList()
        // An item with no platforms is for every system; otherwise it names them: mac, windows, linux.
        val system = DesktopOs.current.name.lowercase()
        return file.releases
            .map { release ->
                WhatsNewRelease(
                    release.version,
                    release.items
                        .filter { it.platforms.isEmpty() || system in it.platforms }
                        .map { WhatsNewItem(it.id, it.icon, it.title, it.body) },
                )
            }
            .filter { it.items.isNotEmpty() }
    }
}
