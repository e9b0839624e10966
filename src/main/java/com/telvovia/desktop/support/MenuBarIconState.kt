/*
 * The user's menu bar icon choice, kept in the preferences file and held as Compose state so a
 * change redraws the settings row and the tray at once.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether the menu bar shows an outline icon (true) or the app icon (false, the default). */
object MenuBarIconState {
    private const val KEY = "menuBarIconOutline"

    var outline: Boolean by mutableStateOf(PreferencesFile.read(AppStorageDirectory.resolve(), KEY))
        private set

    /** Takes [outline] as the new choice and stores it. */
    fun choose(outline: Boolean) {
        this.outline = outline
        PreferencesFile.write(AppStorageDirectory.resolve(), KEY, outline)
    }
}
