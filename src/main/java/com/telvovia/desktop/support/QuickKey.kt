/*
 * Defines the three global shortcuts. Each pairs a key with a label and the route host it opens.
 * Its platform shortcut and display text are chosen from an OS check made once when the class
 * loads. `fromUrlHost` maps an incoming route host back to its entry.
 */
package com.telvovia.desktop.support

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.quick_key_log_a_diff
import com.telvovia.desktop.generated.resources.quick_key_my_goals
import com.telvovia.desktop.generated.resources.quick_key_this_week
import org.jetbrains.compose.resources.StringResource

/**
 * The three global shortcuts: what key, what it shows as on each OS, its
 * label, and the route it opens.
 */
enum class QuickKey(
    val key: Key,
    /** The bare key name, shown after the OS-specific modifier. */
    val keyName: String,
    val label: StringResource,
    /** The route it opens. */
    val urlHost: String,
) {
    LOG_A_DIFF(Key.N, "N", Res.string.quick_key_log_a_diff, "log"),
    MY_GOALS(Key.One, "1", Res.string.quick_key_my_goals, "goals"),
    THIS_WEEK(Key.Two, "2", Res.string.quick_key_this_week, "week"),
    ;

    /**
     * Command on macOS, Ctrl elsewhere, matching the text in `display`.
     */
    val shortcut: KeyShortcut
        get() = if (isMac) KeyShortcut(key, meta = true) else KeyShortcut(key, ctrl = true)

    /** The shortcut as shown to the user: ⌘ on macOS, Ctrl+ elsewhere. */
    val display: String
        get() = if (isMac) "⌘$keyName" else "Ctrl+$keyName"

    companion object {
        /**
         * Unlike the substring checks elsewhere, this is a case-sensitive prefix test on
         * `os.name`.
         */
        private val isMac = System.getProperty("os.name").orEmpty().startsWith("Mac")

        /**
         * Matching ignores case, so "LOG" finds `LOG_A_DIFF`. A null or unknown host gives null.
         */
        fun fromUrlHost(host: String?): QuickKey? =
            entries.firstOrNull { it.urlHost.equals(host, ignoreCase = true) }
    }
}
