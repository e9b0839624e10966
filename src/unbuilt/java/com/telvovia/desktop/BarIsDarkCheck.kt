package com.telvovia.desktop

import com.telvovia.desktop.support.MenuBarIcon

/** Whether the menu bar is dark. */
class BarIsDarkCheck {
    fun run(): Boolean {
        // Nothing is cached here, so each call asks MenuBarIcon afresh.
        return MenuBarIcon.barIsDark()
    }
}
