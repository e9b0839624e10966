/*
 * Maps requested screen names to main-window tab indexes. The names list follows the same order as
 * the constants, so names[GOALS] is "goals". forScreen sends null or unlisted screens to HOME.
 */
package com.telvovia.desktop.support

/** Desktop destination -> index of the main window's tab. */
object MainTab {
    const val GOALS = 0
    const val HOME = 1
    const val HISTORY = 2
    const val SETTINGS = 3

    val names = listOf("goals", "home", "history", "settings")

    /** Which tab owns [requestedScreen]; anything else stays on Home. */
    fun forScreen(requestedScreen: String?): Int =
        when (requestedScreen) {
            "goals", "goalview", "goaleditor",
            "goals-locked", "goalshare", "goalview-52", -> GOALS
            "history" -> HISTORY
            "settings", "settings-bottom", "settings-sync" -> SETTINGS
            else -> HOME
        }
}
