package com.telvovia.desktop.support

import java.io.File

/**
 * The free desktop's expiry notice: a persisted flag carried across a restart so the
 * notice can be surfaced once and then cleared.
 */
object FreeNotice {
    private const val KEY = "freeNoticePending"

    /**
     * Persisted to the preferences file, so isPending stays true across restarts until clear
     * writes false.
     */
    fun schedule(directory: File = AppStorageDirectory.resolve()) {
        PreferencesFile.write(directory, KEY, true)
    }

    fun clear(directory: File = AppStorageDirectory.resolve()) {
        PreferencesFile.write(directory, KEY, false)
    }

    fun isPending(directory: File = AppStorageDirectory.resolve()): Boolean {
        return PreferencesFile.read(directory, KEY)
    }
}
