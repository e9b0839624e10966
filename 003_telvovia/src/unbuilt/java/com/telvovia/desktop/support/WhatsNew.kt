/*
 * Picks the launch action for what's-new notes from whether notes exist, the walkthrough state,
 * logged diffs and the last version seen.
 */
package com.telvovia.desktop.support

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
