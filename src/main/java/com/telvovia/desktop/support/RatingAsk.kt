/*
 * Decides after each save whether to show the rating prompt, and records on disk that it was
 * asked. afterSave reads three stored flags and passes their negations to due. It logs the result,
 * and when a slot is due it clears that slot's flag before calling show, which by default sets
 * showing for the UI.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * The desktop rating prompt. Asked at most once per slot: once right after the first logged
 * diff, and again once the user has five. Each slot is a plain boolean alongside the rest of
 * the on-disk preferences; an older single flag, [LEGACY_KEY], suppresses both.
 */
object RatingAsk {
    /**
     * The dialog is currently up. Held in memory only; the persisted per-slot flags are what
     * decide whether it is asked again.
     */
    var showing: Boolean by mutableStateOf(false)

    /**
     * When this older flag reads off, due returns null for every count, so neither slot is ever
     * asked.
     */
    const val LEGACY_KEY = "ratingNotYetAsked"

    /** The decision logic, split out so it can be tested without a stored flag. */
    fun due(
        loggedDiffs: Int,
        legacyAsked: Boolean,
        askedFirst: Boolean,
        askedFifth: Boolean,
    ): Slot? =
        when {
            legacyAsked -> null
            // Counts must match exactly, so 2 to 4, anything past 5, or a count that skips past 5
            // fires nothing.
            loggedDiffs == Slot.FIRST.diffs && !askedFirst -> Slot.FIRST
            loggedDiffs == Slot.FIFTH.diffs && !askedFifth -> Slot.FIFTH
            else -> null
        }

    /**
     * One point at which the prompt is asked: the diff count that triggers it, and the
     * preference key recording that it has not been asked yet.
     */
    enum class Slot(val diffs: Int, val key: String) {
        FIRST(1, "ratingNotYetAskedFirstDiff"),
        FIFTH(5, "ratingNotYetAskedFifthDiff"),
    }

    /**
     * Called after a save with the number of logged diffs, the one just written included.
     * Shows the prompt and returns its slot when one is due, otherwise returns null.
     */
    fun afterSave(loggedDiffs: Int, directory: File = AppStorageDirectory.resolve(), show: () -> Unit = { showing = true }): Slot? {
        // Each preference is on while its ask is still pending.
        val legacy = OnByDefaultPreference(LEGACY_KEY, directory)
        val askedFirst = OnByDefaultPreference(Slot.FIRST.key, directory)
        val askedFifth = OnByDefaultPreference(Slot.FIFTH.key, directory)

        // Example: with all flags still on and loggedDiffs 5, due gets false for each asked
        // argument and returns FIFTH.
        val slot = due(loggedDiffs, !legacy.load(), !askedFirst.load(), !askedFifth.load())
        // Log what was decided.
        System.getLogger("KTDRating").log(
            System.Logger.Level.INFO,
            "diffs=$loggedDiffs ask=${slot?.name ?: "none"}",
        )
        // When nothing is due, nothing is written, so flags change only on a real ask.
        if (slot == null) return null
        // Mark the slot as asked before showing it.
        OnByDefaultPreference(slot.key, directory).save(false)
        // The flag is already saved, so if show throws, the slot still counts as asked and never
        // fires again.
        show()
        return slot
    }
}
